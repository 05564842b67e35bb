/*
 * Carries one video's data as public, mutable fields with no methods; duration and file size are
 * kept both as numbers and as display strings.
 */
package com.calveren.videoplugin.dto;

public class VideoInfoDto {
    public long id;
    public String title;
    public long addedDate;
    public long modifiedDate;
    public int duration;
    public String stringDuration;
    public long fileSize;
    public String stringFileSize;
    public String path;
    public String thumbPath;
    public int vf_idx;
    public String vf_title;
    public int vv_idx;
    public int isDRM;
}
