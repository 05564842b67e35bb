// Stand-in for the content service's data (the service can't be reached here): the member and the videos, read from data.json.
package apiserver;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The shape of the class-path resource "apiserver/data.json", filled by Gson. Sizes are in bytes.
 */
public class Catalogue {

    public String appVersion = "";
    public String eventYn = "N";
    public String eventUrl = "";
    public String guideYn = "N";
    public Member member = new Member();
    /** vv_idx of the videos the member starts with as favourites. */
    public List<String> favourites = new ArrayList<String>();
    public List<Video> videos = new ArrayList<Video>();

    public static class Member {
        public String id = "";
        public String password = "";
        public String vm_idx = "";
    }

    public static class Video {
        public String vv_idx = "";
        public String vv_title = "";
        public String vv_content = "";
        public String vv_releasedate = "";
        public String vv_genre = "";
        public String vv_actors = "";
        public String vf_code = "";
        public String cl_regdate = "";
        /** "1" stream only, "2" download only, "3" both. */
        public String cl_type = "3";
        public String drm_yn = "N";
        public String vf_time = "";
        /** "buy_list" or "freepass". */
        public String category = "";
        /** Titles of the sample images. */
        public List<String> samples = new ArrayList<String>();
        public List<VideoFile> files = new ArrayList<VideoFile>();

        /** The sum of the files' sizes. */
        public long size() {
            long sum = 0;
            for (VideoFile f : files) {
                sum += f.vf_size;
            }
            return sum;
        }
    }

    public static class VideoFile {
        public String vf_idx = "";
        /** Also the file's name on the device. */
        public String vf_title = "";
        public String vf_title_2d = "";
        /** The label shown in the file list. */
        public String vf_name = "";
        public long vf_size;
        public String vf_ext = "mp4";
    }

    static Catalogue load() throws IOException {
        InputStream in = Catalogue.class.getClassLoader().getResourceAsStream("apiserver/data.json");
        if (in == null) {
            throw new IOException("class-path resource apiserver/data.json not found");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Catalogue.class);
        }
    }
}
