/*
 * Plain holder of a version's name, numeric code and minCode, HTML description and creation time.
 */
package app.server.model;

/**
 * An app version offered by the server; desc is the HTML shown in the update dialog.
 */
public class VersionInfo {
    public String name;
    public int code;
    public int minCode;
    public String desc;
    public String createTime;
}
