/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * chosen by the intent action built from getPrefix(). Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through getStatus and
 * the isLoading, isExpanding and isBusy helpers. Outcomes go out as local broadcasts. The playlist
 * from a successful load or expansion is kept in the static currentPlaylist, which a later EXPAND
 * or SAVE works on. A CANCEL intent is acted on in onStartCommand on the main thread, so it can
 * reach a job already running.
 */
package com.obterio.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
  /**
   * Prepended to every action and broadcast name. The preferences file name is the same string
   * without the trailing dot.
   */
  public static String getPrefix() {
    return  "com.obterio.app.Audioplayer_1606962208_3fba8e0b6e.PlaylistManager" + ".";
  }

  /**
   * Static, so it outlives a service instance and is shared through setPlaylist and getPlaylist.
   * LOAD and EXPAND replace it only on success.
   */
  private static Playlist currentPlaylist;
  static void setPlaylist(Playlist newCurrentPlaylist) {
    currentPlaylist = newCurrentPlaylist;
  }
  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread. savePlaylist also reuses loader for writing.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An active or suspended loader is marked cancelled unless the status is SAVING, so a loader
    // created by savePlaylist is left alone.
    if((status != PlaylistStatus.SAVING) && (loader != null) &&
    ((loader.state == Playlist.Loader.State.ACTIVE) ||
    (loader.state == Playlist.Loader.State.SUSPENDED)))
    {
      loader.state = Playlist.Loader.State.CANCELLED;
    }
    if((expander != null) &&
    ((expander.state == Playlist.Expander.State.ACTIVE) ||
    (expander.state == Playlist.Expander.State.SUSPENDED))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intents are handled one after another, so a CANCEL is acted on here, before queueing, to
    // stop the current job. The intent still goes to super, and onHandleIntent ignores it.
    // cancelled stays set for the rest of this instance's life.
    if((intent != null) && ((PlaylistManager.getPrefix() +
    "action.CANCEL").equals(intent.getAction())))
    {
      cancelled = true;
      if(loader != null) {
        loader.state = Playlist.Loader.State.CANCELLED;
      }
      if(expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return(super.onStartCommand(intent, flags, startId));
  }

  /**
   * Names the worker thread after the service.
   */
  public PlaylistManager() {
    super("PlaylistManager");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(intent != null) {
      final String action = intent.getAction();
      if((PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename =
        intent.getStringExtra("com.obterio.app.PlaylistManager.extra.FILENAME");
        // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day. A value of 0 or
        // below, as createLoadIntent sends, turns off the age check.
        long
        maxAgeMillis =
        intent.getLongExtra("com.obterio.app.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60) * (60 * 24));
        if((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The expander test also catches an expander left cancelled by an earlier EXPAND on this
          // instance.
          if(cancelled || ((loader != null) && loader.isCancelled()) ||
          ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if(playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PlaylistManager.getPrefix() +
            "broadcast" + '.' + "PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the broadcast, so receivers calling
            // getPlaylist() see it.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PlaylistManager.getPrefix() +
            "broadcast" + '.' + "PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is what loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
            // receivers can tell why nothing was loaded.
            broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if((PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if(playlist != null) {
          String playlistId = playlist.id;
          int
          filesResId =
          intent.getIntExtra("com.obterio.app.PlaylistManager.extra.FILES_RES_ID",
          0);
          int
          titlesResId =
          intent.getIntExtra("com.obterio.app.PlaylistManager.extra.TITLES_RES_ID",
          0);
          int
          descriptionsResId =
          intent.getIntExtra("com.obterio.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int
          trackTypesResId =
          intent.getIntExtra("com.obterio.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename =
          intent.getStringExtra("com.obterio.app.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test here; savePlaylist then rejects it and
          // reports ERROR_SAVING.
          boolean
          saveAfterExpanding =
          (!"".equals(filename)) &&
          intent.getBooleanExtra("com.obterio.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if(playlist != null) {
            Resources res = getResources();
            if(res != null) {
              expander = new Playlist.Expander(playlist.id, playlist.description);
              if(expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The expanded playlist keeps the current playlist's name, track types, flags and
                // extra, copied onto the expander before expanding.
                expander.name = playlist.name;
                expander.trackTypes = playlist.trackTypes;
                expander.flags = playlist.flags;
                expander.extra = playlist.extra;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if(expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told of the expansion before the broadcast goes out, and the
            // optional save runs only after it.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PlaylistManager.getPrefix() +
            "broadcast" + '.' + "PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
            if(saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if((PlaylistManager.getPrefix() +
      "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename =
        intent.getStringExtra("com.obterio.app.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if((PlaylistManager.getPrefix() +
      "action.CANCEL").equals(action)) {
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.Loader();
    if(loader != null) {
      try {
        // The time is taken before loading, so age is measured from when the request started.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // Only a load that finished without being cancelled and whose state is COMPLETE is
        // turned into a playlist; any other outcome returns null and leaves the status set by
        // load.
        if(!loader.isCancelled() && (loader.state == Playlist.Loader.State.COMPLETE)) {
          long ageMillis = now - loader.timestamp;
          // Example: with a limit of 86,400,000 and a timestamp two days before now, the age of
          // 172,800,000 exceeds it, giving STALE and a null result. A negative age, a timestamp
          // after now, is also treated as stale.
          if((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch(FileNotFoundException exception) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch(IOException exception) {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return(playlist);
  }

  /**
   * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts
   * PLAYLIST_SAVED and returns. Every other path, including an IOException, ends in ERROR_SAVING
   * and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.Loader(playlist);
      if(loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch(IOException exception) {
          exception.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field serves in-process readers. commit writes the preferences synchronously, so a
   * getStatus call made right after sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus("STATUS", status);
  }

  private void storeStatus(String key, PlaylistStatus value) {
    SharedPreferences
    settings =
    this.getSharedPreferences("com.obterio.app.Audioplayer_1606962208_3fba8e0b6e.PlaylistManager",
    Context.MODE_PRIVATE);
    if(settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads what storeStatus wrote. With no stored key the result is UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences
    settings =
    context.getSharedPreferences("com.obterio.app.Audioplayer_1606962208_3fba8e0b6e.PlaylistManager",
    Context.MODE_PRIVATE);
    if((settings != null) && settings.contains("STATUS")) {
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return(status);
  }

  static boolean isExpanding(ContextWrapper context) {
    return(getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING counts as loading here and as busy in isBusy, so that one status makes isExpanding,
   * isLoading and isBusy all true.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * A maximum age of 0 makes the load accept the playlist whatever its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent
    intent =
    new Intent(PlaylistManager.getPrefix() + "action.LOAD", null, context,
    PlaylistManager.class);
    intent.putExtra("com.obterio.app.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.obterio.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return(intent);
  }

  private void broadcastSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PlaylistManager.getPrefix() + "broadcast" + '.' +
    "PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Always carries the current status name. The filename and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PlaylistManager.getPrefix() + "broadcast" + '.' +
    "ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.STATUS", status.name());
    if(filename != null) {
      broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.FILENAME", filename);
    }
    if(playlistId != null) {
      broadcastIntent.putExtra("com.obterio.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcastIntent);
  }
}
