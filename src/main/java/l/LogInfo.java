package l;

/**
 * One named logger: messages at or below its level are written.
 */
public class LogInfo {

    public String name;
    public String description;
    public int level;

    public LogInfo(String name, String description, int level) {
        this.name = name;
        this.description = description;
        this.level = level;
    }
}
