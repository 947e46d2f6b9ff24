/*
 * Shows a TV catch-up screen with a channel list, a date grid, the programme list for the chosen
 * channel and date, and a video view. Startup checks the network, loads channels through InitData,
 * then Listdisplay fills the programme list from the TvBackDb cache or fetches it with
 * InitListData. Picking a programme starts a PlayThread, whose parsed part list comes back to the
 * main-thread handler as message 0x123; playUrl then plays the parts in order, indexed by listId.
 * A second click on the playing programme goes full screen, and Back either leaves full screen or
 * asks before exiting. A timestamp in the private file update.cfg decides when today's cached
 * schedule is reloaded.
 */
package com.quavinia.tvback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenlavan.adapter.DateAdapter;
import com.fenlavan.adapter.LiveclsAdapter;
import com.fenlavan.adapter.LivelistAdapter;
import com.fenlavan.dao.TvBackDb;
import com.fenlavan.entity.DateEntity;
import com.fenlavan.entity.PlayList;
import com.fenlavan.entity.TVEntity;
import com.fenlavan.entity.TVEntityList;
import com.fenlavan.utils.CheckPerssion;
import com.fenlavan.utils.UpdateHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class MainActivity extends Activity {

	// Channel list
	ListView LiveclsView;
	// Programme list of the selected channel and date
	ListView LivelistView;
	DateAdapter adapter;
	LiveclsAdapter liveclsAdapter;
	LivelistAdapter livelistAdapter;
	// Date picker grid
	GridView gridView;
	private TextView currentTv, info, current_channel, current_column,
			next_column;
	private ProgressBar bar;
	private String currentId, currentDate;
	// Programme that is currently playing
	private TVEntityList currentList;
	// First programme of the shown list
	private TVEntityList indexList;
	private FrameLayout frameLayout;
	private PlayThread play;
	private ArrayList<PlayList> currentUrl;
	TvBackDb db;
	LiveVideoView video;
	String current_channel_info = "";
	String current_column_info = "";
	String next_column_info = "";
	/**
	 * Index into currentUrl of the part now playing; it is reset to 0 for each new programme and
	 * advanced on each completion.
	 */
	private int listId = 0;
	/**
	 * Static so other classes can read them; both are reassigned on every onCreate.
	 */
	public static String url, liveUrl;
	private Handler handler;
	private ProgressDialog mPBar;
	private MediaController mediaController;
	private ImageView pause;
	public static MainActivity mainActivity;
	/**
	 * Handed to the video view in onCreate; message what 1 shows the pause icon and any other
	 * value hides it.
	 */
	public Handler pauseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				pause.setVisibility(View.VISIBLE);
			} else {
				pause.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Set on the first playlist that has parts, so the permission check runs at most once per
	 * activity instance.
	 */
	private boolean check = false;
    
	/**
	 * True while the video fills the screen; onBackPressed and the completion listener read it to
	 * return to the windowed layout.
	 */
	private boolean isFull = false;
	/**
	 * Set once playback has started; a repeat click on the current programme only goes full screen
	 * when this is true.
	 */
	private boolean isPlay = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = "http://user.vendor.example";
		liveUrl = "http://stream.provider.example";
		CrashHandler crashHandler = new CrashHandler();
		crashHandler.init(this);
		MobclickAgent.updateOnlineConfig(this);
        // Without a network the update check is skipped and the error dialog is shown, whose OK
        // closes the activity; the rest of startup still runs.
        if (isConnect()) {
            UpdateHelper update = new UpdateHelper(this);
            update.startCheckUpdate();
        } else {
            createErroDiaLog();
        }


		setContentView(R.layout.main);
		pause = (ImageView) findViewById(R.id.play_pause);
		db = new TvBackDb(this);
		mainActivity = this;
		// Writing the current time at every start makes Listdisplay measure cache age from this
		// launch, so today's schedule is not reloaded until 10 minutes after opening.
		Properties ps = new Properties();
		ps.put("time", System.currentTimeMillis()+"");
		setItem(ps);

		LiveclsView = (ListView) findViewById(R.id.live_cls);
		LivelistView = (ListView) findViewById(R.id.live_detail);
		currentTv = (TextView) findViewById(R.id.currentdate);
		bar = (ProgressBar) findViewById(R.id.list_progressbar);
		info = (TextView) findViewById(R.id.list_info);
		current_channel = (TextView) findViewById(R.id.current_channel);
		current_column = (TextView) findViewById(R.id.current_column);
		next_column = (TextView) findViewById(R.id.next_column);
		
		video = (LiveVideoView) findViewById(R.id.tvback_live);
	
		video.setpHandler(pauseHandler);
		mediaController = new MediaController(this);
		video.setmMediaController(mediaController);
		video.setBackgroundResource(R.drawable.side);
		video.setFocusable(false);
		video.setFocusableInTouchMode(false);
		frameLayout = (FrameLayout) findViewById(R.id.tvback_live_frame); 		
		// Only installs the listener; the video stays unfocusable until full screen turns focus
		// on.
		focusStatus();
		
		// addListener needs gridView, which initView assigns, so initView must run before
		// addListener or the grid listener would be set on null.
		initData();
        initView();
		addListener();
		// Receives PlayThread results on the main thread; 0x123 carries the parsed part list, and
		// an empty list leaves playback as it was.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x123:
					// The caller must already have reset listId, because playUrl reads
					// currentUrl.get(listId).
					currentUrl = (ArrayList<PlayList>) msg.obj;
					if (currentUrl.size() > 0) {
						playUrl();
						// Permission check runs once, on the first successful playback
						if(!check){
							check = true;
							// A failed check closes the activity; success does nothing.
							CheckPerssion perssion = new CheckPerssion(MainActivity.this);
							perssion.check(new CheckPerssion.CheckLister() {
								
								@Override
								public void CheckSuccess() {
								}
								
								@Override
								public void CheckFailed() {
									finish();
								}
							});
						}
						
					}
					break;
				default:
					break;
				}
			}
		};
		// indexList is only set by createListData, so if the schedule has not loaded yet the
		// exception is caught and no playlist is fetched at startup.
		try {
			play = new PlayThread(indexList.getSrc(), handler);

			new Thread(play).start();
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		 // Page and session analytics are started here and ended in onPause, so the two must stay
		 // paired.
		 MobclickAgent.onPageStart("MainActivity");
		 MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("MainActivity"); 
		 MobclickAgent.onPause(this);
	}

	/**
	 * A focused video is brought to front with the sidebg background; losing focus restores side.
	 */
	private void focusStatus() {
		video.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					getFocus(v);
				} else {
					cancleFocus(v);
				}
			}
		});
	}

	// Plays the current part and moves on to the next part when it completes
	private void playUrl() {
		try {
			// Posted to the main-thread handler so the video calls run after the current message
			// has been handled.
			handler.post(new Runnable() {
				@Override
				public void run() {
					video.setVideoURI(Uri.parse(currentUrl.get(listId)
							.getLink()));
					video.start();
					isPlay = true;
					// The listener is replaced on every playUrl call. Each completion advances
					// listId; with 3 parts, finishing index 2 sets listId to 3, get throws, and
					// the catch leaves full screen if it is on.
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer media) {
							try {
								listId++;
								video.setVideoURI(Uri.parse(currentUrl.get(
										listId).getLink()));
								video.start();
							} catch (Exception e) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (isFull) {
											onBackPressed();
										}
									}
								});
								e.printStackTrace();
							}
						}
					});
				}
			});
		} catch (Exception e) {
		}
	}

	private void addListener() {
		// Right key on the channel list moves focus to the programme list
		LiveclsView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						LivelistView.requestFocus();
						LivelistView.setSelection(0);
						break;
					default:
						break;
					}
				}
				// Returning false lets the list still handle the key itself.
				return false;
			}
		});

		// Switches the channel and reloads its schedule for the current date; it does not start
		// playback or refresh the status texts.
		LiveclsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?>
			adapterView,
			View view, int position, long id) {
				TVEntity entity = (TVEntity) adapterView
						.getItemAtPosition(position);
				currentId = entity.getId();
				current_channel_info = entity.getLabel();
				Listdisplay();
				liveclsAdapter.setSelected(position);
				liveclsAdapter.notifyDataSetChanged();
			}
		});
		// Only dates whose entity reports isIsuse are selectable; others are ignored.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?>
			adapterView, View view,
					int position, long id) {
				try {
					DateEntity date = (DateEntity) adapterView
							.getItemAtPosition(position);
					if (date.isIsuse()) {
						// Must match the yyyy/M/d form initData produces, since Listdisplay
						// compares it with today's date in that form and uses it as the database
						// key.
						currentDate = date.getYear() + "/" + date.getMonth()
								+ "/" + date.getDay();
						// Same year and month header shape that initData writes with its pattern.
						currentTv.setText(date.getYear() + "\u5e74" + date.getMonth()
								+ "\u6708");
						Listdisplay();
						adapter.setSelected(position);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Clicking the playing programme again switches to full screen
		LivelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				TVEntityList list = (TVEntityList) adapterView
						.getItemAtPosition(position);
				// currentList starts null, so the first click always takes the else branch and
				// fetches a playlist.
				if (list.equals(currentList) && isPlay) {
					// Full screen fills the parent with no margins and makes the video focusable
					// so it takes key focus from the list.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT);
					params.setMargins(0, 0, 0, 0);
					frameLayout.setLayoutParams(params);
					frameLayout.setBackgroundColor(Color.BLACK);
					video.setBackgroundColor(Color.TRANSPARENT);
					video.selectScales(3);
					video.setFocusable(true);
					video.setFocusableInTouchMode(true);
					video.requestFocus();
					isFull = true;
				} else {
					// A new programme resets listId before the fetch so the handler plays from its
					// first part.
					currentList = list;
					listId = 0;
					current_column_info = list.getLabel();
					try {
						// The label of the row below becomes the next programme; if that lookup
						// fails the next label is blank.
						TVEntityList listnext = (TVEntityList) adapterView
								.getItemAtPosition(position + 1);
						next_column_info = listnext.getLabel();
					} catch (Exception e) {
						next_column_info = "";
					}
					showStatus();
					// Each selection starts its own thread; if an earlier fetch finishes later,
					// its message replaces currentUrl too.
					play = new PlayThread(currentList.getSrc(), handler);
					new Thread(play).start();
				}
				livelistAdapter.setSelected(position);
				livelistAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * In full screen, Back restores the windowed layout with margins from dimension resources,
	 * hides the pause icon, makes the video unfocusable and returns focus to the programme list;
	 * otherwise it shows an exit dialog whose OK finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if(isFull){
			if(pause.getVisibility() == View.VISIBLE){
				pause.setVisibility(View.GONE);
			}
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) getResources().getDimension(
					R.dimen.dimen_633_dip), (int) getResources().getDimension(
					R.dimen.dimen_84_dip), (int) getResources().getDimension(
					R.dimen.dimen_7_dip), (int) getResources().getDimension(
					R.dimen.dimen_7_dip));
			frameLayout.setLayoutParams(params);
			video.setBackgroundResource(R.drawable.sidebg);
			video.selectScales(7);
			video.setFocusable(false);
			video.setFocusableInTouchMode(false);
			LivelistView.requestFocus();
			isFull = false;
		} else {
			final Dialog dialog = new Dialog(this,R.style.dialog);
			View v = LayoutInflater.from(this).inflate(R.layout.tvback_exit, null);
			Button okButton = (Button) v.findViewById(R.id.ok);
			Button cancelButton = (Button) v.findViewById(R.id.cancel);
			
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			dialog.setContentView(v);
			dialog.show();
		}
	}

	private void initData() {
		// Defaults to channel "1" and today's date in yyyy/M/d.
		currentId = "1";

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/M/d");
		Date curDate = new Date(System.currentTimeMillis());
		currentDate = formatter.format(curDate);
		SimpleDateFormat tvDate = new SimpleDateFormat("yyyy\u5e74MM\u6708");
		
		currentTv.setText(tvDate.format(curDate));
		mPBar = new ProgressDialog(this);

		mPBar.setTitle(R.string.error_title);

		mPBar.setMessage(getResources().getString(R.string.bar_msg));

		mPBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		mPBar.setCancelable(false);

		// The spinner cannot be cancelled; it is dismissed either on successful load or by the
		// error dialog's OK.
		mPBar.show();

		new InitData(new InitData.DataLoad() {

			@Override
			public void onLoad(String url) {
				if (url.equals("") || !isConnect()) {
					createErroDiaLog();
					
				} else {
					mPBar.dismiss();
					createData();
					Listdisplay();
				}
			}

			public void onError() {
				createErroDiaLog();
				
			}
		}, this);
	}
	
	/**
	 * Reads a properties file from app-private storage; a missing file, a read error or a missing
	 * key all give an empty string.
	 */
	public String getItem(String cfg, String key){
		  Properties ps = new Properties();
		    String value = "";
		    try {
		      FileInputStream fts = openFileInput(cfg);
		      try {
		    	  ps.load(fts);
		    	  fts.close();
				value = ps.get(key) == null ? "" : ps.get(key).toString();
				} catch (IOException e) {
				}			
		    } catch (FileNotFoundException e) {
		    }

		    return value;	
	             }
   
	 /**
	  * Overwrites update.cfg with exactly the given properties, so any key not passed in is lost;
	  * only "time" is ever written.
	  */
	 public void setItem (Properties ps){
		  FileOutputStream stm = null;
		  try {
		    stm = openFileOutput("update.cfg", MODE_PRIVATE);
		  } catch (FileNotFoundException e1) {
		    e1.printStackTrace();
		  }
		  try {
		    ps.store(stm, "");
		    stm.close();
		  } catch (IOException e) {
		    e.printStackTrace();
		  }		
	  
  }


	/**
	 * Age is taken in whole minutes from the stored time: saved at 12:00:00 and now 12:09:59 gives
	 * 9, so the cache is used; at 12:10:00 it gives 10 and today's schedule is reloaded. A missing
	 * file makes parseLong fail, leaving time at 0.
	 */
	private void Listdisplay() {

		ArrayList<TVEntityList> tvEntityLists = db.queryListAll(currentId,
				currentDate);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/M/d");
		Date curDate = new Date(System.currentTimeMillis());
		
		long currenttime= System.currentTimeMillis();
		long time=0;
		try {
			long oldtime=Long.parseLong(getItem("update.cfg", "time"));
			 time=(currenttime-oldtime)/1000/60;
			System.out.println("currenttime:"+currenttime+
			 "\noldtime:"+oldtime+"\ntime:"+time);
			}catch (Exception e) {
			e.printStackTrace();
		}		
		
		if (tvEntityLists.size() != 0) {
			// Today's cached schedule is reloaded once it is at least 10 minutes old
			if (formatter.format(curDate).equals(currentDate)
					&& time>=10) {
				// After deleting the cached rows and saving a fresh time, the recursive call finds
				// no rows and takes the fetch branch; the new time gives an age of 0, so it cannot
				// recurse again.
				db.deleteCurrent(currentId, currentDate);
				long savetime=System.currentTimeMillis();
				if (formatter.format(curDate).equals(currentDate)) {
					Properties ps = new Properties();
					ps.put("time", savetime+"");
					setItem(ps);
				}
				Listdisplay();
			} else {
				createListData();
			}
			
		}else {
			// The bar stays visible while InitListData fetches. An empty url or no network leaves
			// the bar up and the list unchanged; onError hides it and shows whatever the database
			// now holds.
			bar.bringToFront();
			bar.setVisibility(View.VISIBLE);
			
			System.out.println("currentId:"+currentId+"currnetDate:"+currentDate);
			new InitListData(new InitListData.DataLoad() {
				@Override
				public void onLoad(String url) {
					if (url.equals("") || !isConnect()) {
						
					} else {
						bar.setVisibility(View.GONE);
						createListData();
					}
				}

				@Override
				public void onError() {
					System.out.println("InitListData onError!");
					bar.setVisibility(View.GONE);
					createListData();
				}
			}, this, currentId, currentDate);
		}
	}

	/**
	 * Rebuilds the programme adapter from the database. The first row becomes indexList and the
	 * current label, the second row the next label; with no rows the info message shows, both
	 * labels clear and indexList keeps its old value. Status texts change only when showStatus
	 * runs.
	 */
	protected void createListData() {
		ArrayList<TVEntityList> tvEntityLists = db.queryListAll(currentId,
				currentDate);

		if (tvEntityLists.size() == 0) {
			info.setVisibility(View.VISIBLE);
			current_column_info = "";
			next_column_info = "";
		} else if (tvEntityLists.size() == 1) {
			info.setVisibility(View.GONE);
			indexList = tvEntityLists.get(0);
			current_column_info = tvEntityLists.get(0).getLabel();
			next_column_info = "";
		} else {
			info.setVisibility(View.GONE);
			indexList = tvEntityLists.get(0);
			current_column_info = tvEntityLists.get(0).getLabel();
			next_column_info = tvEntityLists.get(1).getLabel();
		}
		livelistAdapter = new LivelistAdapter(this,
				tvEntityLists);
		LivelistView.setAdapter(livelistAdapter);
		LivelistView.setSelection(0);
	}

	protected void createData() {
		// The first channel's label becomes the status channel label; an empty result leaves it
		// unchanged.
		ArrayList<TVEntity> tvEntities = db.queryAll();
		if (tvEntities.size() != 0) {
			current_channel_info = tvEntities.get(0).getLabel();
		}
		liveclsAdapter = new LiveclsAdapter(this,
				tvEntities);
		LiveclsView.setAdapter(liveclsAdapter);
	}

	/**
	 * True only when an active network exists and reports itself available.
	 */
	private boolean isConnect() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Not cancelable, so the user's only way out is OK, which dismisses the loading spinner and
	 * finishes the activity.
	 */
	private void createErroDiaLog() {
		new AlertDialog.Builder(this).setTitle(R.string.error_title)
				.setMessage(R.string.load_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								mPBar.dismiss();
								finish();
							}
						}).setCancelable(false).show();
	}

	private void initView() {
		// Runs before any data has loaded, so the status texts start empty.
		showStatus();
		gridView = (GridView) findViewById(R.id.date);
		adapter = new DateAdapter(this);
		gridView.setAdapter(adapter);
		// Selecting index getCount() scrolls the grid to its end.
		gridView.setSelection(adapter.getCount());
	}
	
	private void showStatus() {
		current_channel.setText(current_channel_info);
		current_column.setText(current_column_info);
		next_column.setText(next_column_info);
	}

	public void getFocus(View v) {
		v.bringToFront();
		v.setBackgroundResource(R.drawable.sidebg);
	}

	public void cancleFocus(View v) {
		v.setBackgroundResource(R.drawable.side);
	}
}
