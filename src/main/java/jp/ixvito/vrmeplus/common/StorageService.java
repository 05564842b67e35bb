/*
 * Background service that scans the media store for videos, fills the list held by
 * VideoPluginManager, and tells the storage screen by broadcast which part of that list is ready.
 * The first onStartCommand records the sort order and starts ListThread once. Later init_list
 * starts and get_list broadcasts each start a SendRefreshListThread, which polls until the list
 * holds the requested count. The running flags are read and written by the worker threads, the
 * receiver and the start handler, and onDestroy clears them so the loops stop. Replies go to
 * Const.MYSTORAGE_ACTIVITY_RECEIVER with a no_list or insert_list extra.
 */
package jp.ixvito.vrmeplus.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class StorageService extends Service {
    private final static String TAG = "StorageService";
    /**
     * Stays true until the first start command runs init, so the full scan runs only once per
     * service instance.
     */
    private boolean mInit = true;
    private StorageServiceReceiver mStorageServiceReceiver;
    private boolean mRunningListThread;
    /**
     * Set by init_list, refresh_list and get_list, and cleared by mystorage_finish and onDestroy.
     * While it is false, no insert_list broadcasts are sent.
     */
    private boolean mRunningMyStorageActivity = false;
    /**
     * Size of the first batch announced to the screen.
     */
    private final int INIT_VALUE = 10;
    private boolean mRunningSendRefreshListThread = false;
    /**
     * Column name used in ListThread's ORDER BY. It is assigned before init runs, so the first
     * scan sees it.
     */
    private String mSortOrder = null;
    
    @Override
    public void onCreate() {
    	super.onCreate();
        mStorageServiceReceiver = new StorageServiceReceiver();
        IntentFilter filter = new IntentFilter(Const.STORAGE_SERVICE_RECEIVER);
        // Receives mystorage_finish and get_list from the screen for the life of the service.
        this.registerReceiver(mStorageServiceReceiver,filter);
        MLog.d(TAG , "onCreate");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	MLog.d(TAG , "onStartCommand");
    	if(intent != null) {
	    	boolean initList = intent.getBooleanExtra("init_list", false);
	    	
	    	if(initList) {
	        	mRunningMyStorageActivity = true;
	        }
	    	
	    	// Only a repeat start serves init_list here, from items already loaded; on the first
	    	// start ListThread announces the first batch itself. For example, totalSize 4 gives
	    	// maxSize 4 and totalSize 25 gives 10.
	    	if(initList && !mInit) {
	            int totalSize = VideoPluginManager.getInstance(getApplicationContext()).getTotalSize();
	        	
	            if(totalSize == 0) {
	            	sendNoList();
	            } else {
	            	int maxSize = totalSize>=INIT_VALUE?INIT_VALUE:totalSize;
	            	new Thread(new SendRefreshListThread(0, maxSize)).start();
	            }
	    	}
	    	
	    	boolean refreshList = intent.getBooleanExtra("refresh_list", false);
	    	
	    	if(refreshList) {
	        	mRunningMyStorageActivity = true;
	        	ArrayList<VideoInfoDto> listArray = VideoPluginManager.getInstance(getApplicationContext()).getList();
	        	// Empties the shared list in place; the scan is not started again from here.
	        	listArray.clear();
	        }
	    	
	    	mSortOrder = intent.getStringExtra("sort_order");
	    	
	    	// Any value that is not a bare identifier falls back to DATE_MODIFIED. For example,
	    	// "title DESC" fails because of the space, so only a plain column name reaches the
	    	// query's ORDER BY.
	    	if(mSortOrder == null || !isColumnName(mSortOrder)) {
	    		mSortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED;
	    	}
    	}
    	
    	// Runs after the sort order is read, because ListThread reads mSortOrder when it starts.
    	if(mInit) {
    		init();
    	}
    	
    	// START_STICKY lets the system recreate the service after it is killed and pass a null
    	// intent, which the null check above handles.
    	return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private static boolean isColumnName(String name) {
    	// Allows letters, digits and underscores, with no leading digit: "_size" passes and "1col"
    	// fails.
    	return name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }
    
    private void init() {
    	mInit = false;
    	initList();
    }
    
    private void initList() {
    	Thread thread = new Thread(new ListThread());
        thread.start();
    }
    
    /**
     * Handles requests from the storage screen. When both extras are set, mystorage_finish takes
     * precedence over get_list.
     */
    public class StorageServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
        	boolean finish = intent.getBooleanExtra("mystorage_finish", false);
        	boolean getList = intent.getBooleanExtra("get_list", false);
        	
        	if(finish) {
        		mRunningMyStorageActivity = false;
        	} else if (getList) {
        		startGetListThread(intent);
        	}
        }
        
        private void startGetListThread(Intent intent) {
			int startIdx = intent.getIntExtra("start_idx", 0);
			int maxCount = intent.getIntExtra("max", 0);

			// A missing max gives 0, which any list size already meets, so an empty slice is sent
			// at once.
			mRunningMyStorageActivity = true;
			
			new Thread(new SendRefreshListThread(startIdx, maxCount)).start();
		}
    }
    
    /**
     * Performs the full scan. Each matching row becomes a VideoInfoDto with a thumbnail and
     * formatted strings and is appended to the shared list, and the first batch is announced once
     * it is ready.
     */
    @SuppressLint("SimpleDateFormat")
    public class ListThread implements Runnable {
		@Override
		public void run() {
			ArrayList<VideoInfoDto> listArray = VideoPluginManager.getInstance(getApplicationContext()).getList();
			ContentResolver conResolver = getContentResolver();
			String drmContentsPath = getExternalFilesDir(null) + Const.DOWNLOAD_PATH;
			// Skips files under this app's download folder and keeps only rows whose MIME type is
			// video/mp4 or application/octet-stream, the two values bound to the ? placeholders.
			String selection = MediaStore.Video.Media.DATA + " " + "NOT LIKE '" + drmContentsPath + "%' " +
					 "AND" + " (" +
					 MediaStore.Files.FileColumns.MIME_TYPE + "=?" +
					 " " +
					 "OR" + " " +
					 MediaStore.Files.FileColumns.MIME_TYPE + "=?)";
			
			String [] fileMimeType = {"video/mp4", "application/octet-stream"};
			
			String sortBy = mSortOrder;
			// Size sorts smallest first; every other column sorts highest or newest first.
			String sortDirection = "_size".equals(mSortOrder) ? " ASC" : " DESC";
			
			Cursor c = conResolver.query(MediaStore.Files.getContentUri("external"),
										VideoPluginManager.videoProjection,
										selection,
										fileMimeType,
										sortBy + sortDirection);
			
			if(c != null && c.moveToFirst()) {
				// The count is published before the loop, so onStartCommand can size its init_list
				// reply while rows are still loading.
				VideoPluginManager.getInstance(getApplicationContext()).setTotalSize(c.getCount());
				int addedCount = 0;
				int totalSize = VideoPluginManager.getInstance(getApplicationContext()).getTotalSize();
				
				if(totalSize == 0) {
					sendNoList();
					return;
				}
				
				// onDestroy clears this flag to end the loop early; rows already added stay in the
				// list.
				mRunningListThread = true;
				
				// DRM thumbnails are cached under the app's internal files directory.
				String thumbs = getFilesDir().getPath() + "/thumbs";
				
				File file = new File(thumbs);
				if(!file.exists()){
					file.mkdirs();
				}
				
				int idColumnIndex = c.getColumnIndex(MediaStore.Video.Media._ID);
				int titleColumnIndex = c.getColumnIndex(MediaStore.Video.Media.TITLE);
				int dataColumnIndex = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				int durationColumnIndex = c.getColumnIndex(MediaStore.Video.Media.DURATION);
				int addedDateColumnIndex = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
				int modifiedDateColumnIndex = c.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
				
				do {
					if(!mRunningListThread){
						break;
					} 
					String path = c.getString(dataColumnIndex);
					
					VideoInfoDto videoInfoDto = new VideoInfoDto();
					videoInfoDto.id = c.getLong(idColumnIndex);
					videoInfoDto.title = c.getString(titleColumnIndex);
					videoInfoDto.path = path;
					videoInfoDto.duration = c.getInt(durationColumnIndex);
					videoInfoDto.addedDate = c.getLong(addedDateColumnIndex);
					videoInfoDto.modifiedDate = c.getLong(modifiedDateColumnIndex);
					// The size comes from the file on disk; a missing file gives 0.
					videoInfoDto.fileSize = new File(videoInfoDto.path).length();
					videoInfoDto.isDRM = 0;
					
					String drmThumb = "";
					
					// A zero duration from the media store is what makes a row a DRM candidate.
					// The plugin then supplies a thumbnail source, and a null or empty answer
					// keeps the row a normal file.
					if(videoInfoDto.duration == 0) {
						drmThumb = VideoPluginManager.getThumbPath(videoInfoDto.path);
					}
					
					if(drmThumb != null && !drmThumb.equals("")) {
						videoInfoDto.isDRM = 1;
						// The cache name joins title and added date, so an existing file is reused
						// and the frame is not decoded again.
						String thumbPath = thumbs + "/" + videoInfoDto.title + "_" + videoInfoDto.addedDate + ".jpg";
						if(!new File(thumbPath).exists()) {
							Bitmap drmThumbBitmap = getTempStreamingThumbnail(Uri.parse(drmThumb));
							
							if(drmThumbBitmap != null) {
								try {
									FileOutputStream fos = new FileOutputStream(thumbPath);
									drmThumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
									fos.close();
								} catch(Exception e) {
									MLog.d(TAG, "ListThread Exception 1 : " + e);
								}
							}
						}
						
						videoInfoDto.thumbPath = thumbPath;
						
						MediaMetadataRetriever media = new MediaMetadataRetriever();
						media.setDataSource(Uri.parse(drmThumb).toString(), new HashMap<String, String>());
						// For DRM rows the duration is read from the stream, because the media
						// store reported zero. A stream without one keeps zero.
						String drmDuration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						if(drmDuration != null) {
							videoInfoDto.duration = Integer.valueOf(drmDuration);
						}
						try {
							media.release();
						} catch(Exception e) {
							MLog.d(TAG, "ListThread Exception 3 : " + e);
						}
						// Called once per DRM row, after the retriever has been released.
						VideoPluginManager.drmThumbClose();
					} else {
						// Local thumbnails come from the media store. If the store knows no path,
						// the DTO gets ""; if it knows a path whose file is gone, a micro
						// thumbnail is written there.
						videoInfoDto.thumbPath = getThumbnailPathForLocalFile(videoInfoDto.id);

						if(videoInfoDto.thumbPath == null) {
							videoInfoDto.thumbPath = "";
						} else {
							if(!new File(videoInfoDto.thumbPath).exists()) {
								Bitmap localThumbBitmap = ThumbnailUtils.createVideoThumbnail(videoInfoDto.path, MediaStore.Images.Thumbnails.MICRO_KIND);
								
								if(localThumbBitmap != null) {
									try {
										FileOutputStream fos = new FileOutputStream(videoInfoDto.thumbPath);
										localThumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
										fos.close();
									} catch(Exception e) {
										MLog.d(TAG, "ListThread Exception 2 : " + e);
									}
								}
							}
						}						
					}
					
					String duration = "";
					
					// Duration is in milliseconds: 3725000 gives 1 h, 2 min, 5 s and the text
					// "01:02:05". Parts below 10 get a leading zero, and hours of 100 or more
					// print all their digits.
					long hours = videoInfoDto.duration / (1000 * 60 * 60);
					long minutes = (videoInfoDto.duration / (1000 * 60)) % 60;
					long seconds = (videoInfoDto.duration / 1000) % 60;
					
					if(hours >= 10) {
						duration += hours;
					} else {
						duration += "0" + hours;
					}
					
					if(minutes >= 10) {
						duration += ":" + minutes;
					} else {
						duration += ":0" + minutes;
					}
					
					if(seconds >= 10) {
						duration += ":" + seconds;
					} else {
						duration += ":0" + seconds;
					}
					
					videoInfoDto.stringDuration = duration;
					videoInfoDto.stringFileSize = Util.getByteSizeToString(videoInfoDto.fileSize);
					
					listArray.add(videoInfoDto);
					
					if(mRunningMyStorageActivity) {
						++addedCount;
						// The first batch is announced once: after the tenth counted item or, when
						// the store holds fewer than 10 videos, after the last one. For example,
						// totalSize 4 sends (0, 4). Items added while the screen is not running
						// are not counted.
						if((addedCount == INIT_VALUE) || (totalSize < INIT_VALUE && totalSize == addedCount)) {
							sendInsertList(0, addedCount);
						}
					}
				} while (c.moveToNext());
			} else {
				// Also reached when the query returns a null cursor.
				sendNoList();
			}
			
			if(c != null) {
				c.close();
			}
		}
	}
    
    /**
     * Waits for the scan to reach a requested count, then sends insert_list for that slice.
     */
    public class SendRefreshListThread implements Runnable {
    	private int mStartIdx;
    	private int mCurrentSize;
    	
    	private SendRefreshListThread(int startIdx, int maxCount) {
    		mStartIdx = startIdx;
    		mCurrentSize = maxCount;
    		
    		// Every instance shares this flag. A new instance sets it again, and when any instance
    		// finishes it clears the flag, which also ends the loop of any other instance still
    		// waiting.
    		mRunningSendRefreshListThread = true;
		}

		@Override
		public void run() {
			// This loop polls every 100 ms until the list is large enough or the flag is cleared.
			try {
				// Wait until the list thread has loaded enough items
				while(mRunningSendRefreshListThread) {
					int listSize = VideoPluginManager.getInstance(getApplicationContext()).getList().size();
					
					// mCurrentSize is compared with the size of the whole list, not with the part
					// after mStartIdx.
					if(mCurrentSize <= listSize) {
						// If the screen has gone, the thread still stops but sends nothing.
						if(mRunningMyStorageActivity) {
							sendInsertList(mStartIdx, mCurrentSize);
						}
						
						mRunningSendRefreshListThread = false;
						break;
					}
					// Any exception, including an interrupt during the sleep, ends the wait
					// without sending.
					Thread.sleep(100);
				}
			} catch (Exception e) {}
		}
	}
    
    /**
     * Tells the screen there are no videos to show.
     */
    private void sendNoList() {
		Intent intent = new Intent(Const.MYSTORAGE_ACTIVITY_RECEIVER);
        intent.putExtra("no_list", true);
        sendBroadcast(intent);
	}
    
    /**
     * startIdx and maxCount are passed through unchanged as start_idx and max.
     */
    private void sendInsertList(int startIdx, int maxCount) {
    	Intent intent = new Intent(Const.MYSTORAGE_ACTIVITY_RECEIVER);
        intent.putExtra("insert_list", true);
        intent.putExtra("start_idx", startIdx);
        intent.putExtra("max", maxCount);
        sendBroadcast(intent);
	}
    
    /**
     * Grabs the frame at 30 seconds (the argument is in microseconds) and scales it to 320x185
     * without filtering. Returns null if the source cannot be opened or has no frame there.
     */
    private Bitmap getTempStreamingThumbnail(Uri uri) {
    	MediaMetadataRetriever media = new MediaMetadataRetriever();
    	Bitmap thumbnailImage = null;
    	
    	try {
    		media.setDataSource(uri.toString(), new HashMap<String, String>());
    		thumbnailImage = media.getFrameAtTime(30 * 1000 * 1000);
    	} catch (Exception e) {
    		MLog.d(TAG, "getTempStreamingThumbnail Exception 1 : " + e);
    	} finally {
    		try {
        		media.release();
    		} catch (Exception e) {
        		MLog.d(TAG, "getTempStreamingThumbnail Exception 2 : " + e);
    		}
    	}
    	if(thumbnailImage != null) {
    		thumbnailImage = Bitmap.createScaledBitmap(thumbnailImage, 320, 185, false);
    	}
    	return thumbnailImage;
    }
    
    /**
     * Looks up the media store thumbnail for one video id and returns its file path, or null when
     * the thumbnail table has no row for that id.
     */
    private String getThumbnailPathForLocalFile(long fileId) {
		String path = null;
		String[] projection = {MediaStore.Video.Media.DATA};
		ContentResolver resolver = this.getContentResolver();
		
		// Makes the media store generate the thumbnail if it does not exist yet
		MediaStore.Video.Thumbnails.getThumbnail(resolver, fileId,
				MediaStore.Video.Thumbnails.MINI_KIND, null);

		Cursor c = resolver.query( 
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, 
                projection, 
                MediaStore.Video.Thumbnails.VIDEO_ID + " = "+ fileId, 
                null, 
                null); 
		if (c.moveToFirst()) { 
            path = c.getString(c.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
        }
		c.close();
		
		return path;
	}
    
    @Override
    public void onDestroy() {
    	MLog.d(TAG, "onDestroy()");
    	// Clearing these flags ends ListThread's loop and any SendRefreshListThread wait at their
    	// next check.
    	mRunningListThread = false;
    	mRunningSendRefreshListThread = false;
    	mRunningMyStorageActivity = false;
    	
    	if(mStorageServiceReceiver != null) {
    		unregisterReceiver(mStorageServiceReceiver);
    		mStorageServiceReceiver = null;
    	}
    	
    	// Closes the plugin manager shared with the worker threads, after the receiver has been
    	// removed.
    	VideoPluginManager.getInstance(getApplicationContext()).close();
    	
    	super.onDestroy();
    }
}
