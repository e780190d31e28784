/*
 * Wraps one attachment object of any of three kinds in a uniform record holding its display name,
 * icon type code and size, and keeps the original object in file. The constructor picks a branch
 * by runtime type. Server attachments copy their own fields, local files derive the type from the
 * file extension, and contact or calendar entries get a generated name. The type codes match the
 * REGION constants in AttachmentLister.
 */
package com.fentabex.ringemail.ui.email;

import android.view.View;

import com.fentabex.pushclient.push.Attachment;
import com.fentabex.pushclient.struct.PIMAttachment;
import com.syvino.mobile.util.TextFormat;

public class AttachmentFileItem{
	public View v;
	public Object file;
	public String name;
	public int type;
	public int size_bytes;
	public String size_str;

	public boolean check_enabled;
	public boolean flag_selected;
	
	/**
	 * An object of any other type leaves name and size_str null and type 0. Only the Attachment
	 * branch sets check_enabled.
	 */
	public AttachmentFileItem(Object obj){

		this.file = obj;
		
		if(obj instanceof Attachment){
			this.check_enabled = true;
			Attachment att = (Attachment)obj;
			this.name = att.name;
			this.type = Attachment.get_type(att.type);
			this.size_bytes = att.size;
			this.size_str = att.size_str;
		}else if(obj instanceof LocalAttachment){
			LocalAttachment lat = (LocalAttachment)obj;
			this.name = lat.getFile();
			this.type = guess_type(this.name);
			this.size_bytes = Integer.parseInt(lat.filesize);
			this.size_str = TextFormat.makeSize(Integer.parseInt(lat.filesize));
		} else if(obj instanceof PIMAttachment){
			PIMAttachment pim = (PIMAttachment)obj;
			// PIM type 0 gives a ".vcf" name and code 9 (REGION_VCF); any other type gives ".ics"
			// and code 10 (REGION_ICS).
			this.name = pim.name + ((pim.type == 0)?".vcf" : ".ics");
			this.type =(pim.type == 0)?9 : 10;
			this.size_bytes = 0;
			this.size_str = "";
		}
	}
	
	/**
	 * Guesses the attachment region type from the file extension.
	 * @param filePath
	 * @return
	 */
	private int guess_type(String filePath){
		// The checks run in order on the text from the last dot onward, and the first substring
		// match wins. For example, "notes.docx" yields 4 and "a.tar.gz" looks only at ".gz" and
		// yields 12. A name with no dot, a trailing dot or no match falls back to 8.
		int ret = 8;
		int dot = filePath.lastIndexOf('.');
		if(dot != -1){
			String f = filePath.substring(dot);
			if(f.length() == 1)
				return ret;
			
			if((f.indexOf("docx") != -1) || (f.indexOf("doc") != -1))
				return 4;
			else if((f.indexOf("xlsx") != -1) || (f.indexOf("xls") != -1))
				return 3;
			else if((f.indexOf("pptx") != -1) || (f.indexOf("ppt") != -1))
				return 5;
			else if(f.indexOf("pdf") != -1)
				return 0;
			else if((f.indexOf("html") != -1) || (f.indexOf("htm") != -1))
				return 1;
			else if(f.indexOf("rt") != -1)
				return 6;
			else if(f.indexOf("txt") != -1)
				return 7;
			else if((f.indexOf("jpg") != -1) || (f.indexOf("jpeg") != -1) || (f.indexOf("png") != -1) || (f.indexOf("gif") != -1))
				return 2;
			else if(f.indexOf("vcf") != -1)
				return 9;
			else if(f.indexOf("ics") != -1)
				return 10;
			else if(f.indexOf("exe") != -1)
				return 11;
			else if((f.indexOf("gz") != -1) || (f.indexOf("zip") != -1))
				return 12;
			else if(f.indexOf("eml") != -1)
				return 13;
		}
		
		return ret;
		
	}
}
