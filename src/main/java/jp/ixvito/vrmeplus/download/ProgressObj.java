package jp.ixvito.vrmeplus.download;

public class ProgressObj {
    public int set_progress = 0; // onefile progress
    public long temp_dl_size = 0; // onefile dl size
    public String vf_idx = ""; // onefile data idx
    public boolean isException = false;
}
