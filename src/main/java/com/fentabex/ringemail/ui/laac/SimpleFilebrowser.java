/*
 * An Android list screen that browses the device file system, starting at a fixed directory, and
 * returns a picked file to the caller. getDir is the one place that changes the shared state: it
 * updates path and parent, refills the adapter's item list and shows the current path. Tapping a
 * folder calls getDir on it, and the back key calls getDir on parent until path equals root, when
 * the screen closes. Tapping a file asks for confirmation, then sets a result holding the file's
 * path and size and finishes. OrderAdapter draws each row from the item list, with an icon chosen
 * by extension and a size and permission summary.
 */
package com.fentabex.ringemail.ui.laac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentabex.wl.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class SimpleFilebrowser  extends ReListActivity {
	/**
	 * Keys of the result extras, plus a result code. setResult is called with FILE_SELECTED rather
	 * than RESULT_OK, so the caller must check for this value.
	 */
	public final static String FILE_NAME = "filename";
	public final static String FILE_SIZE = "filesize";
	public final static int FILE_SELECTED = 1001; 

	private OrderAdapter adapter;
	/**
	 * Start directory and the point where back closes the screen; the check against it is an exact
	 * string match.
	 */
	private String root = "/sdcard";
	private String path;
	/**
	 * Parent of the directory listed last; it is set only when the listing succeeds and is where
	 * the back key goes.
	 */
	private String parent;

	private TextView myPath;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here leaves adapter and myPath unset, so nothing else in the class is ready to
		// use.
		if (!isServiceUp()) return;
		setContentView(R.layout.simple_file_browser);
		handleAdsBanner(R.id.RootView);
		adapter = new OrderAdapter();
		setListAdapter(adapter);
        
        myPath = (TextView) findViewById(R.id.browser_path);

		// Must come after adapter and myPath are assigned, because getDir writes to both.
		getDir(root);
	}

	/**
	 * path and the path label are updated before listing, so if listFiles returns null the label
	 * already shows the new path while the old items are cleared and parent is left unchanged.
	 */
	private void getDir(String dirPath) {
		path = dirPath;
		myPath.setText(path);

		adapter.items.clear();
		File f = new File(dirPath);
		if (f != null) {
			File[] files = f.listFiles();
			if (files != null) {
				// Directories first, then files, each group by lower-cased name
				Arrays.sort(files, new Comparator<File>(){
					@Override
					public int compare(File f1, File f2) {
						String n1 = null, n2 = null;
						if (f1.isDirectory())
							n1 = "0" + f1.getName().toLowerCase();
						else
							n1 = "1" + f1.getName().toLowerCase();
						
						if (f2.isDirectory())
							n2 = "0" + f2.getName().toLowerCase();
						else
							n2 = "1" + f2.getName().toLowerCase();
						
						// For example, the folder "Music" becomes "0music" and the file "a.txt"
						// becomes "1a.txt"; the leading '0' sorts before '1'.
						return n1.compareTo(n2);
					}
				});
				parent = f.getParent();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					// Unreadable and hidden entries are dropped after sorting, so the kept entries
					// stay in sorted order.
					if (file.canRead() && !file.isHidden())
						adapter.items.add(new SimpleFile(file.getName(), file.getPath()));
				}
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, "No SD card inserted", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back always returns true here, which means the key was consumed; other keys take the
		// base class result.
		boolean x = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			Log.i("browser", myPath.getText().toString() );
			
			// For example, at "/sdcard/Music" back lists "/sdcard", and at "/sdcard" it finishes.
			if (! path.equals(root)) {
				getDir(parent);
			} else
				finish();
		}
		else
			x = super.onKeyDown(keyCode, event);
		
		return x;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The list position is used as the index into adapter.items.
		final SimpleFile item = adapter.getItem(position);
		final File file = new File(item.path);
		if (file.isDirectory()) {
			getDir(item.path);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(SimpleFilebrowser.this);
			builder.setMessage("Attach this file?");
			// FILE_NAME carries the full path, and FILE_SIZE carries the byte length as a decimal
			// string, read when YES is pressed.
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					i.putExtra(FILE_NAME, item.path);
					i.putExtra(FILE_SIZE, file.length() + "");
					setResult(FILE_SELECTED, i);
					finish();
				}
			});
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.create().show();

		}
	}

    /**
     * Row data: name is shown in the list, and path is used for navigation and for the result.
     */
    class SimpleFile {
    	public SimpleFile(String name, String path) {
    		this.name = name;
    		this.path = path;
    	}
    	public String name, path;
    }

	private class OrderAdapter extends BaseAdapter {
		int dt;
		/**
		 * Filled by getDir and read by getCount, getItem and getView.
		 */
		Vector<SimpleFile> items = new Vector<SimpleFile>();
		
		public OrderAdapter() {
	        
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SimpleFile getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; row clicks are resolved through the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row view is reused and only its contents are reset below.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.simple_file_browser_item, null);
			}
			final SimpleFile o = getItem(position);
			if (o != null) {
				TextView name = (TextView) v.findViewById(R.id.file_name);
				TextView info = (TextView) v.findViewById(R.id.file_info);
				ImageView icon = (ImageView) v.findViewById(R.id.file_icon);

				name.setText(o.name);

				File f = new File(o.path);
				// The three flags make a summary such as "drw" for a writable directory or "-r-"
				// for a read-only file.
				String d = f.isDirectory() ? "d" : "-";
				String r = f.canRead() ? "r" : "-";
				String w = f.canWrite() ? "w" : "-";
				String fileName = o.name.toLowerCase();
				String size;
				if (d != "d") {
					if (fileName.endsWith(".mp3"))
						icon.setImageResource(R.drawable.icon_mp3);
					else if (fileName.endsWith(".pdf"))
						icon.setImageResource(R.drawable.icon_pdf);
					else if (fileName.endsWith(".txt"))
						icon.setImageResource(R.drawable.icon_txt);
					else if (fileName.endsWith(".avi")
							|| fileName.endsWith(".mpg") || fileName.endsWith(".mpeg")
							|| fileName.endsWith(".mp4"))
						icon.setImageResource(R.drawable.icon_video);
					else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")
							|| fileName.endsWith(".png") || fileName.endsWith(".gif"))
						icon.setImageResource(R.drawable.icon_jpeg);
					else if (fileName.endsWith(".xml"))
						icon.setImageResource(R.drawable.icon_xml);
					else icon.setImageResource(R.drawable.icon_file);
					// Integer division rounds down: 1500 bytes shows "1 Kb", and anything under
					// 1024 bytes shows "0 Kb".
					size = f.length() / 1024 + " Kb";
				} else {
					icon.setImageResource(R.drawable.icon_folder1);
					size = "-";
				}
				// Produces text such as "12 Kb | -rw".
				info.setText(size + " | " + d + r + w);
			}
			return v;
		}
	}

	@Override
	public int invoke(int msg, int attr1, int attr2, int n, Object o1, Object o2, Object o3) {
		return 0;
	}
}
