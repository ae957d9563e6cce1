/*
 * Shows one fixed playlist of tracks and drives playback through a bound AudioService, keeping the
 * seek bar, play/pause buttons, title and list rows in step with the local broadcasts that service
 * sends. The playlist is built straight from resource arrays, or, when those need expanding,
 * loaded, expanded and saved by Audio360319_PlaylistManager. That manager passes the result back
 * through its static loaded-playlist slot and a broadcast that PlaylistManagerReceiver handles.
 * Long-pressing a row opens a context menu: set the track as ringtone, notification or alarm after
 * the write-settings and storage permission steps, share it, fetch its info into dialogs 3 and 2,
 * or drive the cache service. Shuffle and repeat modes persist in a named preferences store, while
 * list position persists per activity. The lifecycle sets the call order: onCreate builds views
 * and starts loading, onStart binds the service and registers receivers, and onStop saves, unbinds
 * and unregisters.
 */
package com.fo4.fifaonline4soundtrack;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter item
 * and context listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio360319 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * Filled in asynchronously by playerConnection and cleared in onDestroy, so nearly every use
     * first checks it for null.
     */
    private AudioService audioService;
    /**
     * Set and cleared only by the cacheConnection callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, the context-menu cache actions fall back to starting AudioCacheService
     * with an explicit intent that carries the same data.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; CacheSyncTask checks isCancelled between rows, so a cancel
     * ends its pass early.
     */
    private CacheSyncTask loadTask;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the info dialog's content, written by showTrackInfo or restored from
     * saved state; onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while an info request is in flight; it is saved under "GettingTrackInfo" so a
     * recreated activity still knows a request was pending.
     */
    AudioItem pendingItem;
    /**
     * The metadata task fetching info for pendingItem; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewBadHtml; a live stream whose URI equals this value gets empty metadata
     * instead of a new StreamMetadataTask. It is volatile, so a write from any thread is seen by
     * the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must go through the playlist manager; it gates loading in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it is consumed once,
     * either in onServiceConnected or in refreshPlaylistView.
     */
    private boolean shouldAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private static boolean firstRun = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Static, so every instance shares one reachability helper; isParentReachable queries it.
     */
    private static AndromoActivity.ActivityReachability activityHelper = new AndromoActivity.ActivityReachability();
    /**
     * Records a refresh-spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog should be on screen; both of that dialog's dismiss paths set it
     * false so a later state save does not reopen it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected can swap it for the service's own instance, and
     * the manager's broadcasts can replace it with a freshly loaded one.
     */
    private Playlist playlist;
    private AudioCacheApi cacheServiceHolder;
    /**
     * Holds -1 until onCreate resolves the app label resource used in the share fallback text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Both pending values are -1 when no ringtone request is waiting. They carry the request
     * across the rationale dialog, the system settings screen and the permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to setTitleText; it is saved and restored, and the Stopped handling compares
     * it with the no-track string.
     */
    private String statusText;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused, so quick repeated mode taps update the same toast instead of
     * queuing a new one for each tap.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value until applyThemeColors replaces them; activeColor
     * tints enabled controls and inactiveColor tints the indicators.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Assigns the fields declared at the bottom of the class, including the final handler, and
     * builds the two service connections, the blink controller and the progress poller before any
     * lifecycle method runs.
     */
    public Audio360319()
    {
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        labelVisible = false;
        // Created with no explicit looper, so it uses the looper of the thread that runs the
        // constructor, and runnables posted to it by showTrackInfo run there.
        handler = new Handler();
        // Stays -1 until onCreate reads the default display's rotation.
        displayRotation = -1;
        // -1 means the launching intent asked for no particular track; onCreate overwrites it from
        // the "AutoPlayTrack" extra.
        autoPlayTrack = -1;

        // After connecting, the UI is refreshed from the service and the two playlists are
        // reconciled before any autoplay, so playTrack hands the service the reconciled instance.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The IBinder is cast to ServiceBinder without a check, so a different binder type
                // would throw ClassCastException here.
                audioService = (AudioService)((ServiceBinder)service).reference.get();
                serviceBound = true;
                updateSeekBar();
                // When the service is already paused, blinking restarts so the paused time label
                // flashes again after the activity comes back.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && statusBlinker != null) {
                    statusBlinker.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service has no playlist, or an empty one, it takes the activity's
                    // playlist, with offset 0 and auto-resume off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        // For the same playlist the activity adopts the service's instance, so the
                        // current index and player state the rows show are the ones the service is
                        // actually using, and the adapter switches to that instance.
                        playlist = servicePlaylist;
                        audioService.playlistOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit AutoPlayTrack from the launching intent wins over the generic
                    // first-track autoplay. Both flags are cleared so a reconnect does not replay.
                    // As in refreshPlaylistView, playback starts only when the service is stopped,
                    // or paused on a different playlist.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
                // Mode indicators are redrawn from the stored preferences once the service is
                // reachable.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService itself is cleared in onDestroy.
                serviceBound = false;
            }

        };

        // On connect, the cache service is stored for the context-menu cache actions and
        // CacheSyncTask, then selectFile and loadAndMerge are called in that order with the two
        // cache file names.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
                cacheBound = true;
                // selectFile is called before loadAndMerge.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Audio360319_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheServiceHolder = null;
            }

        };

        // The BlinkController repeatedly runs this toggle; the Paused handling starts it, and the
        // Preparing, Stopped and Playing handling stop it and force the label visible.
        statusBlinker = new BlinkController(new Runnable() {

            @Override
            public final void run() {
                // Each tick toggles the current-time label between visible and invisible, which
                // makes it blink while paused.
                if (currentTimeView != null) {
                    // labelVisible starts false, so the first tick hides the label, the second
                    // shows it, and so on.
                    if (labelVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    labelVisible = !labelVisible;
                }
            }

        });

        // Polls the service once a second while audio plays and mirrors the position on the seek
        // bar and the current-time label.
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        // A position of -1 means the service has no position yet, so the label
                        // shows "0:00".
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Reposting only while isPlaying holds ends the loop when playback
                            // pauses or stops; the Playing broadcast calls updateSeekBar, which
                            // posts it again.
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds the share text for one item: the title, then any of artist, album and year in
     * brackets, then the URI when the item has a link, all wrapped in the listening_to string. For
     * example, title "T", artist "A", no album and year "Y" gives "T (A, Y)".
     */
    private String formatTrackLabel(AudioItem aitem) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        String s = "";
        if (aitem != null) {
            String title = aitem.title;
            if (title != null && title.length() > 0) {
                String artist = aitem.artist;
                String album = aitem.album;
                String year = aitem.year;
                String trackLabel;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // With none of the three extra fields, the bare title is used and no brackets are
                // added.
                if (!hasArtist && !hasAlbum && !hasYear) {
                    trackLabel = title;
                } else {
                    // The first present field follows the opening bracket directly, and each later
                    // one is prefixed with ", ". For example, album "B" and year "Y" with no
                    // artist gives "T (B, Y)".
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + album;
                        }
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel = trackLabel + album;
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel = trackLabel + year;
                    }
                    trackLabel = trackLabel + ")";
                }
                // trackLabel is never empty in this branch because the title is non-empty, so a
                // space always separates the label from the URI.
                if (aitem.hasLink()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + aitem.uri;
                }
                s = trackLabel;
            } else if (aitem.uri != null && aitem.uri.length() > 0) {
                // An item with no title falls back to its URI alone. With neither title nor URI,
                // or with a null item, s stays empty and the resource is still formatted with it.
                s = aitem.uri;
            }
        }
        return getString(com.fo4.fifaonline4soundtrack.R.string.listening_to, s);
    }


    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, here and in
     * onRequestPermissionsResult. The pending fields are set first because every asynchronous path
     * below reads them later.
     */
    private void setTrackAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Any result other than PERMISSION_GRANTED means storage access is missing. The
        // pending fields were set above, so the permission callback knows which track to use.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has already denied the permission once, so an explanation
            // dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener writeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int item) {
                        // Only the positive button asks for the permission; every other outcome
                        // drops the pending request.
                        switch (item) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;

                            case DialogInterface.BUTTON_POSITIVE:
                                // This passes pendingRequestCode, which was set from requestCode
                                // above, so onRequestPermissionsResult receives the same 1, 2 or
                                // 3.
                                ActivityCompat.requestPermissions(Audio360319.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(getString(com.fo4.fifaonline4soundtrack.R.string.file_save_permission_request), writeListener, cancelListener);
            } else {
                // The system prompt's answer arrives in onRequestPermissionsResult under this
                // requestCode; the track index is taken from pendingTrackIndex there.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            }
        } else {
            // With permission already granted, the request runs at once. For example, code 2
            // starts a notification-sound request. Any other code does nothing but still clears
            // the pending values.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clearing here stops a later onActivityResult(50) from repeating a request that has
            // already run.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and PlaylistManagerReceiver expands the
     * resources on the second.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.action.LOAD", null, this, Audio360319_PlaylistManager.class);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360319_playlist.json");
        // onCreate passes 0 when an info dialog or info request is being restored and 86400000
        // otherwise, which is 24 hours in milliseconds; onRestart also passes 86400000.
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers fetched track info: the pending request is cleared on the calling thread, then the
     * dialog fields are filled and dialog 2 is shown on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info)
    {
        // Clearing these first means a state save taken before the posted runnable runs no longer
        // records a pending request.
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        } else {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // builds it again through onCreateDialog.
                    removeDialog(3);
                    // The comparison with TrackMetadata.empty() is by reference, so only that
                    // exact instance counts as having no metadata.
                    if (info != null && info != TrackMetadata.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is put two line separators below the item title,
                        // for example "Radio" and "Song" give "Radio", a blank line, then "Song";
                        // an empty song title leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() <= 0 ? item.title : item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        // The first line is the online string when status is non-zero and the
                        // offline one when it is zero, followed by listener counts, peak, maximum
                        // and bitrate, each on its own line.
                        String shoutcast = new StringBuilder()
                        .append(getString(info.status != 0 ? com.fo4.fifaonline4soundtrack.R.string.metadata_status_online : com.fo4.fifaonline4soundtrack.R.string.metadata_status_offline))
                        .append(lineSeparator)
                        .append(getString(com.fo4.fifaonline4soundtrack.R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }))
                        .append(lineSeparator)
                        .append(getString(com.fo4.fifaonline4soundtrack.R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) }))
                        .append(lineSeparator)
                        .append(getString(com.fo4.fifaonline4soundtrack.R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) }))
                        .append(lineSeparator)
                        .append(getString(com.fo4.fifaonline4soundtrack.R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) }))
                        .toString();

                        trackInfoShoutcast = shoutcast;
                    } else {
                        // Without metadata, only the item title and description fill the dialog
                        // and the stream section is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for info that comes through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resetting the scroll makes a new info dialog open at the top rather than
                    // where the previous one was left.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
            return;
        }
    }

    // The three helpers below run from Audio360319InfoCallback and Audio360319ShowInfoRunnable
    // around showDialog(2).
    void printTrackInfoDebugMessages() {
        // The answered request is logged and cleared, as showTrackInfo does, so a state save no
        // longer stores it as pending.
        if(pendingItem != null) {
            Log.d("Audio360319", "Track info ready for " + pendingItem.uri);
        }
        pendingItem = null;
        pendingTask = null;
    }

    void initTrackInfo() {
        // Zero makes the scrollTo posted by onPrepareDialog put the description back at its top.
        trackInfoScrollY = 0;
    }

    void dismissTrackInfoDialog() {
        // An info dialog left from an earlier track is dropped, so dialog 2 is built afresh.
        removeDialog(2);
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, redraws the indicator,
     * stores the mode under "PLAYLIST_MODE" and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null){
        	playlist.shuffleMode = mode;
        	if(mode == Playlist.ShuffleMode.SHUFFLE){
        		// SHUFFLE reorders the local playlist every time it is set, even when it was
        		// already on; SEQUENTIAL only changes the mode field here.
        		playlist.shuffle();
        	}
        }
        Playlist servicePlaylist = null;
        // The service may not be bound yet, in which case only the local playlist and the stored
        // mode change.
        if(audioService != null) {
        	 servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // When matchesOrder reports that the service copy is already in the local
                    // order, it is left alone; otherwise it gets its own shuffle() call.
                    if (!servicePlaylist.matchesOrder(playlist))
                    servicePlaylist.shuffle();
                } else {
                	servicePlaylist.shuffle();
                }
            }
        }
        // The indicator follows the new mode even when neither playlist exists.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getShuffleMode turns it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options-menu paths pass null, so they change the mode without a toast.
        if(message != null && message.length() > 0){
        	showToast(message);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A skeleton playlist
     * carrying the current modes goes into the manager's static slot first, then the EXPAND intent
     * names the arrays, and the manager saves the result and answers with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360319_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio360319/playlist_827744_417767_360319";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The activity's class name becomes the playlist id, as it does in onCreate for the
        // non-expandable path.
        expander.id = getClass().getName();
        // The slot is filled before startService sends the intent.
        Audio360319_PlaylistManager.setLoadedPlaylist(expander.build());
        // Resource ids, not the arrays themselves, go in the extras.
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILES_RES_ID", com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_files);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TITLES_RES_ID", com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_titles);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_descriptions);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_types);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360319_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the expanded playlist is written to the same JSON file
        // that loadPlaylist reads.
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    /**
     * SHUFFLE only recolours whatever drawable is set, while every other mode also resets the
     * shuffle icon before applying the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    	 ImageButton indicator = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.indicator_shuffle);
         if (indicator != null) {
        	 switch(mode) {
        	 case SHUFFLE:
        		 indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        		 return;
        	 case SEQUENTIAL:
        		 indicator.setImageDrawable(getResources().getDrawable(com.fo4.fifaonline4soundtrack.R.drawable.ic_shuffle_black_24dp));
        		 indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		 return;
        	 default:
        		 indicator.setImageDrawable(getResources().getDrawable(com.fo4.fifaonline4soundtrack.R.drawable.ic_shuffle_black_24dp));
        		 indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	 }
         }
    }

    /**
     * Stores the first fully visible row, and the playlist's player state and current index, in
     * the per-activity preferences. It runs on every pause and before a refresh, and
     * refreshPlaylistView reads "listIndex" back.
     */
    private void saveListState() {
        if(layoutManager != null) {
        	// NO_POSITION means no row is fully visible, which is stored as 0 so the restore scroll
        	// stays in range.
        	int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if(firstVisiblePosition == RecyclerView.NO_POSITION){
        		firstVisiblePosition = 0;
        	}
        	// getPreferences is private to this activity, unlike the named store used for the
        	// modes.
        	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if(prefs != null) {
        		SharedPreferences.Editor editor = prefs.edit();
        		if(editor != null) {
        			editor.putInt("listIndex", firstVisiblePosition);
        			if(playlist != null) {
        				// The player state and current track are written only when a playlist
        				// exists; the list index is written regardless.
        				editor.putString("playerState", playlist.playerState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        			editor.commit();
        		}
        	}
        }
    }

    /**
     * Picks the icon and tint for a repeat mode: ONE_TRACK shows the repeat-one icon, ALL_TRACKS
     * the plain repeat icon in the active colour, and OFF or any other mode the plain icon in the
     * inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
       	ImageView indicator = (ImageView)findViewById(com.fo4.fifaonline4soundtrack.R.id.indicator_repeat);
        if (indicator != null) {
        	switch(mode) {
            case ALL_TRACKS:
	            indicator.setImageDrawable(getResources().getDrawable(com.fo4.fifaonline4soundtrack.R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(ThemeUtils.resolveColor(this, com.fo4.fifaonline4soundtrack.R.attr.colorPrimary));
	            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	            return;
            case ONE_TRACK:
	            indicator.setImageDrawable(getResources().getDrawable(com.fo4.fifaonline4soundtrack.R.drawable.ic_repeat_one_black_24dp));
	            indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	            return;
            case OFF:
	            indicator.setImageDrawable(getResources().getDrawable(com.fo4.fifaonline4soundtrack.R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	            return;
			default:
	            indicator.setImageDrawable(getResources().getDrawable(com.fo4.fifaonline4soundtrack.R.drawable.ic_repeat_black_24dp));
	            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	}
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode, not through its playlist's field as
     * shuffle does, and is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
        	// Without a bound service only the local playlist and the stored mode change;
        	// onServiceConnected redraws the indicator from storage later.
        	audioService.setRepeatMode(mode);
        }
        if(playlist !=  null) {
        	playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor != null) {
        		editor.putString("REPEAT_MODE", mode.name());
        		editor.commit();
        	}
        }
        if(message != null && message.length() > 0){
        	showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives.
     * Back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    }

   private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing and holds this activity's playlist. For
        // example, while the service plays another playlist the play button stays visible.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(com.fo4.fifaonline4soundtrack.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
            	playButton.setVisibility(View.GONE);
            } else {
            	playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.fo4.fifaonline4soundtrack.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URI that differs from the last recorded bad one; while lastBadHtml is
     * null, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String htmlDataString)
    {
        return htmlDataString != null && !htmlDataString.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with an empty name. Otherwise the cache service's
     * path for the name is checked on disk, and CacheSyncTask runs this from its background
     * thread.
     */
    private boolean isCurrentlyDownloaded(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Sends the user to the system write-settings screen after a confirmation. The result returns
     * to onActivityResult under request code 50, which resumes through setTrackAsSound with the
     * saved pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener writeListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opening this screen hands the WRITE_SETTINGS decision to the user in
                        // system settings, not to a runtime prompt.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the page for this one app rather than the full
                        // list.
                        intent.setData(Uri.parse("package:com.fo4.fifaonline4soundtrack"));
                        // 50 is the code onActivityResult matches; the pending values stay set
                        // while the settings screen is open.
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(com.fo4.fifaonline4soundtrack.R.string.write_settings_permission_request), writeListener, cancelListener);
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new playlist is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Both shown callers set the playlist field to newPlaylist before calling, so this
                // compares the service copy with the new one; when they are equal, only the player
                // state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service that is on a different playlist keeps it, and the new one is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only when it still points at the item
                    // being played. For example, index 3 holding a different item triggers a
                    // lookup of the playing item in newPlaylist, first by item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found, such as -1, leaves newPlaylist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows show the service's playing or paused
                // state on the new instance.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Any sync that did not return early ends with the service holding the new playlist at
            // offset 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistOffset = 0;
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0){
            // The toast is created once with empty text, and setText reuses it on later calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
            	toast.setText(message);
            	toast.show();
            }
        }
    }

    /**
     * Chooses the active and inactive colours and applies them to the control views. A brandColor
     * of 0xffffffff takes the active colour from the toolbar theme's text colour, and any other
     * value is used directly.
     */
    private void applyThemeColors(int brandColor) {
        // onCreate passes -1, which is 0xffffffff as an int, so the first call always takes this
        // branch; onToolbarSwatchReady passes the swatch's contrast colour.
        if (brandColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, com.fo4.fifaonline4soundtrack.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.applyTheme(this, toolbarTheme));
            }
        } else {
            activeColor = brandColor;
        }

        // Without a toolbar theme, inactiveColor ends up equal to activeColor; with one,
        // ThemeUtils derives it from the theme and the active colour.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, com.fo4.fifaonline4soundtrack.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.applyTheme(this, toolbarTheme), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(com.fo4.fifaonline4soundtrack.R.id.play);
        if (playIcon != null) {
        	playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.fo4.fifaonline4soundtrack.R.id.pause);
        if (pauseIcon != null) {
        	pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(com.fo4.fifaonline4soundtrack.R.id.track_title);
        if (titleLabel != null) {
        	titleLabel.setTextColor(activeColor);
        }
        TextView currentLabel = (TextView) findViewById(com.fo4.fifaonline4soundtrack.R.id.time_current);
        if (currentLabel != null) {
        	currentLabel.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(com.fo4.fifaonline4soundtrack.R.id.prev);
        if (prevIcon != null) {
        	prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(com.fo4.fifaonline4soundtrack.R.id.next);
        if (nextIcon != null) {
        	nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These inactive tints apply until updateShuffleIndicator and updateRepeatIndicator
        // recolour the indicators from the stored modes.
        ImageView shuffleIcon = (ImageView) findViewById(com.fo4.fifaonline4soundtrack.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
        	shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(com.fo4.fifaonline4soundtrack.R.id.indicator_repeat);
        if (repeatIcon != null) {
        	repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalLabel = (TextView) findViewById(com.fo4.fifaonline4soundtrack.R.id.time_total);
        if (totalLabel != null) {
        	totalLabel.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after checks, each failure showing a long toast:
     * storage must be mounted, a playlist and item must exist, the item must not be a live stream,
     * and ringtones need telephony.
     */
    private void startSetRingtone(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if(item != null) {
                    // A live stream has no fixed file to copy, so it is rejected for all three
                    // sound types.
                    boolean isLive = item.type.isLiveStream();
                    if (isLive)
                    {
                        String toastMessage = getString(com.fo4.fifaonline4soundtrack.R.string.unable_to_set_live_stream,
                        getSoundTypeName(type));
                        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio are refused only the ringtone type;
                        // notification and alarm sounds still go ahead.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist's audio folder and the RingtoneManager type
                            // travel as extras; SetRingtoneReceiver is registered for the
                            // service's replies.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                 Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.fo4.fifaonline4soundtrack.R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        TextView timeView;
        if(totalTimeView == null) {
           totalTimeView = (TextView) findViewById(com.fo4.fifaonline4soundtrack.R.id.time_total);
        }
        timeView = totalTimeView;
        if(timeView != null){
            timeView.setText(time);
        }
    }

    /**
     * Starts a track: the local current index is set, the item is fetched through the adapter, and
     * the service receives the playlist and a play intent with TRACK_INDEX. This uses recyclerView
     * without a null check, so it needs onCreate to have run.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            // The index moves even when the item lookup below finds nothing.
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter) adapter).getItem(index);
        }
        if(item != null){
            if(audioService != null) {
                // The service always gets the activity's playlist first, so a tap in this list
                // switches the service away from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.playlistOffset = 0;
                audioService.setAutoResume(false);
                // The action comes from the service instance, and the explicit class keeps the
                // intent inside the app.
                Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes updateSeekBar fetch the service's now-playing text and
                // look the view up again.
                titleView = null;
                // When the service reference exists but the binding was lost, the same intent is
                // used to bind again; onServiceConnected then refreshes the seek bar.
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
    	// Modes live in this named store, which is separate from getPreferences(). The list
    	// scroll position and play state are kept per activity there.
    	return getSharedPreferences("com.fo4.fifaonline4soundtrack.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default when the key is absent; the playlist
     * and service fallbacks run only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.ShuffleMode shuffleMode = null;
    	if(prefs != null) {
    		// Enum.valueOf throws IllegalArgumentException for a stored name that is not a
    		// ShuffleMode constant.
    		String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
    		shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
    	}
    	if(shuffleMode == null){
    		if(playlist != null) {
    			shuffleMode = playlist.shuffleMode;
    		} else {
    			if(audioService != null) {
    			 shuffleMode = audioService.getShuffleMode();
    			} else {
    			  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    			}
    		}
    	}
    	return shuffleMode;
    }

    /**
     * The same lookup as getShuffleMode, for "REPEAT_MODE" with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	SharedPreferences prefs = getPrefs();
    	Playlist.RepeatMode repeatMode = null;
    	if(prefs != null) {
    		String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
    		repeatMode = Playlist.RepeatMode.valueOf(modeStr);
    	}
    	if(repeatMode == null){
    		if(playlist != null) {
    			repeatMode = playlist.repeatMode;
    		} else {
    			if(audioService != null) {
    			  repeatMode = audioService.getRepeatMode();
    			} else {
    			  repeatMode = Playlist.RepeatMode.OFF;
    			}
    		}
    	}
    	return repeatMode;
    }

    private void setCurrentTime(String time) {
        TextView timeView;
        if(currentTimeView == null) {
           currentTimeView = (TextView) findViewById(com.fo4.fifaonline4soundtrack.R.id.time_current);
        }
        timeView = currentTimeView;
        if(timeView != null){
            timeView.setText(time);
        }
    }

    /**
     * Points the adapter at the current playlist, restores the saved scroll position, then runs
     * the one-shot autoplay. Without a bound service the autoplay flags are left for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null){
        	return;
        }
        if(recyclerView.getAdapter() == null) {
        	// The activity fills three arguments, since it is the Context and implements both
        	// PlaylistAdapter listener interfaces.
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.fo4.fifaonline4soundtrack.R.layout.audio_list_row_audio360319));
        } else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                    PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
                    listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                // The saved row from saveListState; saveListState stores 0 when no row was fully
                // visible.
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        boolean playingPlaylist = false;
        // In onCreate this is always false because the service binds later in onStart, so autoplay
        // then happens in onServiceConnected.
        if (audioService != null && playlist != null) {
            if (autoPlayTrack >= 0) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !playingPlaylist). A paused service
                // already on this playlist is not restarted, so its position is kept.
                if(audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is cleared whether or not it played, so a later refresh from
                // a playlist broadcast cannot start it again.
                autoPlayTrack = -1;
            } else if(shouldAutoPlay) {
                playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            } else {
            	// With nothing to autoplay, the method returns here and shouldAutoPlay stays as it
            	// is.
            	return;
            }
            // Reached after either autoplay branch, so the generic first-track autoplay is
            // consumed too.
            shouldAutoPlay = false;
       }
    }

    /**
     * Maps a RingtoneManager type to its label string for toasts; the three callers only pass the
     * three types handled here.
     */
    private String getSoundTypeName(int type) {
        int soundType;
        switch(type) {
        	case RingtoneManager.TYPE_ALARM:
        		soundType = com.fo4.fifaonline4soundtrack.R.string.alarm_sound;
        		break;
        	case RingtoneManager.TYPE_RINGTONE:
        		soundType = com.fo4.fifaonline4soundtrack.R.string.ringtone;
        		break;
        	case RingtoneManager.TYPE_NOTIFICATION:
        		soundType = com.fo4.fifaonline4soundtrack.R.string.notification_sound;
        		break;
        	default:
        		// Any other type throws instead of returning a label.
        		throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(soundType);
    }

    /**
     * Settings.System.canWrite exists from API 23, where WRITE_SETTINGS needs the user to grant it
     * on the settings screen; below API 23 the permission is granted at install, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only a reported PHONE_TYPE_NONE counts as no telephony; a null TelephonyManager is
        // treated as telephony being present.
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        	return false;
        } else {
        	return true;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise
     * startProgressWhenReady records the request, and onCreateOptionsMenu starts the spinner once
     * it finds the item.
     */
    private void startRefreshAnimation()
    {
    	boolean showRefresh = false;
        if (refreshItem != null) {
        	MenuItemCompat.expandActionView(refreshItem);
        } else {
        	showRefresh = true;
        }
        // The flag ends up false whenever the spinner started immediately, so a later menu rebuild
        // does not start it twice.
        startProgressWhenReady = showRefresh;
    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service. The bar is looked up on
     * every call because onStop nulls the field.
     */
    private void updateSeekBar() {
        // A null bar makes the whole method a no-op, including the button update at the end.
        seekBar = (SeekBar) findViewById(com.fo4.fifaonline4soundtrack.R.id.seekbar);
        if (seekBar != null) {
        	int value = 0;
            // The bar is disabled whenever the service is absent or holds another playlist, so a
            // drag cannot seek someone else's audio.
            if (!isPlayingPlaylist() || audioService == null) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                String text;
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service duration, so progress and seekTo use the
                    // same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when titleView is null, which playTrack and onStop
                    // arrange by clearing it.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    value = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition shows as progress 0 and "0:00"; the duration gets
                    // the same treatment for the total label.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        text = TimeFormatter.format(value);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    value = audioService.getDuration();
                    if (value != -1)
                    {
                        text = TimeFormatter.format(value);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        // The poller is posted only while audio plays, and it keeps rescheduling
                        // itself from there.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The poller and broadcast handlers call setProgress
                        // with fromUser false, so their updates never loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The label follows the thumb during a drag even when no seek is sent.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Checks only that the service's playlist is the same playlist as the activity's, not whether
     * audio is running, so a stopped service that still holds this playlist also gives true.
     */
    private boolean isPlayingPlaylist() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist oplaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(oplaylist)) {
            	samePlaylist = true;
            }
        }
        return samePlaylist;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
        	MenuItemCompat.collapseActionView(refreshItem);
        }
       // Clearing the flag stops onCreateOptionsMenu from restarting a spinner that has already
       // been stopped.
       startProgressWhenReady = false;
    }

    /**
     * Saves by placing the playlist in the manager's static slot and sending SAVE with the JSON
     * file name; it runs after a load and on onStop for expandable playlists.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.action.SAVE", null, this, Audio360319_PlaylistManager.class);
        intent.putExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.FILENAME", "Audio360319_playlist.json");
        // The slot is filled before the intent is sent, as in expandPlaylist.
        Audio360319_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getBroadcastPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) return;
        playTrack(position);
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item's id is the track index and its group is the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;
        if(playlist != null) {
            // An invalid index leaves the menu empty with no header.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is added only when the item exists, while the sound and share
                    // entries depend only on the enabled flags.
                    menu.add(6, index, 0, com.fo4.fifaonline4soundtrack.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.fo4.fifaonline4soundtrack.R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony, matching the refusal in
                // startSetRingtone.
                if(ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, com.fo4.fifaonline4soundtrack.R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled) {
                    menu.add(2, index, 0, com.fo4.fifaonline4soundtrack.R.string.audio_context_menu_notification_sound);
                }
                if(alarmEnabled) {
                    menu.add(3, index, 0, com.fo4.fifaonline4soundtrack.R.string.audio_context_menu_alarm_sound);
                }
                if(shareEnabled) {
                	menu.add(4, index, 0, com.fo4.fifaonline4soundtrack.R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.fo4.fifaonline4soundtrack.R.string.Audio360319_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.fo4.fifaonline4soundtrack.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The shared static helper answers reachability for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not read; the
     * permission is checked again directly.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // When permission is granted and both pending values are set, the request resumes and
            // goes on to the storage-permission check in setTrackAsSound.
            if(canWriteSettings()) {
                // If either pending value is -1, no request is resumed and the pending values are
                // left as they are.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
                	setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
            	pendingRequestCode = -1;
            	pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons by view id; ids not listed do nothing.
     */
    @Override
    public void onClick(View view)
    {
        if(view != null) {
        	int id = view.getId();
        	switch(id) {
        		// Play always hands the service the activity's playlist and starts at its current
        		// index, or 0 when there is no playlist, with player type 0.
        		case com.fo4.fifaonline4soundtrack.R.id.play:
        			if(audioService != null) {
                        audioService.setPlaylist(playlist);
        				audioService.playlistOffset = 0;
        				Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        				int tindex = 0;
        				if(playlist != null) {
        					tindex = playlist.getCurrentIndex();
        				}
        				intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", tindex);
        				intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
        				startService(intent);
        				getBroadcastPrefix();
        				getActivityTitleForAnalytics();
        			}
        			break;
        		case com.fo4.fifaonline4soundtrack.R.id.pause:
        			if(audioService != null) {
        				Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
        				startService(intent);
        			}
        			break;
        		case com.fo4.fifaonline4soundtrack.R.id.stop:
        			if(audioService != null) {
        				Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
        				startService(intent);
        			}
        			break;
        		case com.fo4.fifaonline4soundtrack.R.id.prev:
        			// With the service on this playlist, previous goes to the service. Otherwise
        			// only the local selection moves and the rows are redrawn, with no playback.
        			if(isPlayingPlaylist()) {
        				Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
        				startService(intent);
        			} else {
        				// Without a playlist there is nothing to move, so an error toast is shown
        				// instead.
        				if(playlist != null){
        					playlist.previous();
        					RecyclerView.Adapter adapter = recyclerView.getAdapter();
        					if(adapter != null) {
        						adapter.notifyDataSetChanged();
        					}
        				} else {
        					Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				}
        			}
        			break;
        		case com.fo4.fifaonline4soundtrack.R.id.next:
        			// Mirrors the previous branch, using the MANUAL advance reason for the local
        			// move.
        			if(isPlayingPlaylist()) {
        				Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
        				startService(intent);
        			} else {
        				if(playlist != null){
        					playlist.next(Playlist.AdvanceReason.MANUAL);
        					RecyclerView.Adapter adapter = recyclerView.getAdapter();
        					if(adapter != null) {
        						adapter.notifyDataSetChanged();
        					}
        				} else {
        					Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        				}
        			}
        			break;
        		case com.fo4.fifaonline4soundtrack.R.id.indicator_shuffle:
        			String message;
        			// The toggle reads the stored mode, so for example a stored SEQUENTIAL turns
        			// shuffle on with the shuffle-on toast.
        			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        				message = getString(com.fo4.fifaonline4soundtrack.R.string.audio_shuffle_is_on);
           				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
        			} else {
        				message = getString(com.fo4.fifaonline4soundtrack.R.string.audio_shuffle_is_off);
        				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
        			}
        			break;
        		case com.fo4.fifaonline4soundtrack.R.id.indicator_repeat:
        			String rmessage;
        			Playlist.RepeatMode mode = getRepeatMode();
        			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a
        			// matching toast.
        			switch(mode) {
        			 	case OFF:
        					rmessage = getString(com.fo4.fifaonline4soundtrack.R.string.repeating_current_song);
        			 		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, rmessage);
        			 		break;
        			 	case ONE_TRACK:
        	 				rmessage = getString(com.fo4.fifaonline4soundtrack.R.string.repeating_all_songs);
        					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, rmessage);
        			 		break;
        			 	case ALL_TRACKS:
        	 				rmessage = getString(com.fo4.fifaonline4soundtrack.R.string.repeat_is_off);
        			 		setRepeatMode(Playlist.RepeatMode.OFF, rmessage);
        			}
        			break;
        	}
        }
    }

    /**
     * Decodes context-menu picks, with the track index in the item id and the action in the group
     * id. A handled pick returns true, and a disabled or failed action also ends in the final
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // -1 is not a track index, so such items go to the default handling.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info requests only record the item and open progress dialog 3; onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            // true is returned even when no playlist or item was found.
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                	// Example: with canWriteSettings true, setTrackAsSound(1, index) goes straight
                	// to the storage check; otherwise the write-settings dialog comes first, and
                	// onActivityResult picks the request up afterwards.
                	if (canWriteSettings()) {
                        setTrackAsSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                // A disabled feature breaks out of the switch and still ends in the method's final
                // return true.
                break;

            case 2:
                if (notificationEnabled) {
                	if (canWriteSettings()) {
                        setTrackAsSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                	if (canWriteSettings()) {
                        setTrackAsSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemAt = playlist.getItem(itemId);
                        if (itemAt != null) {
                            String tlabel = formatTrackLabel(itemAt);
                            // formatTrackLabel wraps its text in the listening_to string, so this
                            // app-name fallback runs only when that formatted result is empty.
                            if (tlabel.length() == 0)
                            {
                                tlabel = getString(com.fo4.fifaonline4soundtrack.R.string.listening_to, AppNameResolver.getName(this, appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", tlabel);
                        } else {
                            Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                    	Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Downloads a remote, non-live track and hands the cache service a PendingIntent that
            // starts AudioService with this track, the playlist id, the manager prefix, the title
            // and a PendingIntent that reloads the playlist file.
            case 11:
	            if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Local files and live streams are skipped here and end in the final return
                    // true.
                    if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
                        int key = RequestCodes.next();
	                    Playlist plist = playlist;
	                    String title = selected.title;
	                    // The play intent names AudioService directly because it may be fired when
	                    // no service instance is bound.
	                    Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.PLAY", null, this, AudioService.class);
	                    intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TRACK_INDEX", itemId);
	                    intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
	                    if (plist != null) {
                            intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_ID", plist.id);
	                    }
                        intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_MANAGER_PREFIX", Audio360319_PlaylistManager.getIntentPrefix());
	                    if (title != null && !title.isEmpty()) {
	                        intent.putExtra("com.fo4.fifaonline4soundtrack.extra.TITLE", title);
	                    }
                        Intent plistIntent = Audio360319_PlaylistManager.newLoadIntent(this, "Audio360319_playlist.json");
                        // The reload and play PendingIntents each get a fresh RequestCodes request
	                    // code. PendingIntents that differ only in extras are otherwise treated as
	                    // one and reused, which would carry stale track or playlist extras.
                        intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), plistIntent, 0));
	                    PendingIntent pendingIntent = PendingIntent.getService(this, key, intent, 0);
	                    if (pendingIntent == null) {
	                        Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	                        return true;
	                    }
	                    // With a bound cache service the download is requested directly; otherwise
	                    // a DOWNLOAD intent with the same URI, autoplay flag and PendingIntent
	                    // starts the service.
	                    if (cacheService != null) {
	                        cacheService.download(selected.uri, false, true, pendingIntent);
	                    } else {
	                        Intent i = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                        i.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", selected.uri);
	                        i.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", true);
	                        i.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY_INTENT", pendingIntent);
	                        startService(i);
	                    }
	                    getBroadcastPrefix();
	                    getActivityTitleForAnalytics();
	                    return true;
	                }
	            }
	            break;

            // Queues a download with no autoplay, through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
	            if(playlist != null) {
                  AudioItem item2 = playlist.getItem(itemId);
                  if(item2 != null && item2.isRemote() && !item2.type.isLiveStream()){
	                if(cacheService != null) {
	                    cacheService.queueDownload(item2.uri);
	                    return true;
	                }
	                Intent i = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DOWNLOAD",null, getApplicationContext(),AudioCacheService.class);
	                i.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", item2.uri);
	                i.putExtra("com.fo4.fifaonline4soundtrack.extra.AUTOPLAY", false);
	                startService(i);
	                return true;
	              }
	            }
	            break;

            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
	            if(playlist != null && cacheService != null) {
                  AudioItem item2 = playlist.getItem(itemId);
	              if(item2 != null){
	                cacheService.cancelDownload(item2.uri);
	                return true;
	              }
	            }
	            break;

            // Groups 14 and 15 both just play the chosen track.
            case 14:
            case 15:
            	playTrack(itemId);
		        getBroadcastPrefix();
		        getActivityTitleForAnalytics();
            	return true;

            // Pause applies only when the chosen row is the current track of the playlist the
            // service is playing; any other row falls through to the final return true.
            case 16:
            	if(audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            		audioService.playlistOffset = 0;
            		audioService.setAutoResume(false);
            		Intent pintent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
            		startService(pintent);
            		return true;
            	}
            	break;

            // Stop follows the same current-track check as pause.
            case 17:
            	if(audioService != null && playlist != null
            			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            		audioService.playlistOffset = 0;
            		audioService.setAutoResume(false);
            		Intent sintent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
            		startService(sintent);
            		return true;
            	}
            	break;

            // Rewinds a track. The current track of the service's playlist is sought to 0 and its
            // cache progress reset, while any other track only has its stored cache progress
            // reset.
            case 18:
            	if(audioService != null && playlist != null) {
            		boolean changed = false;
            		if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            			audioService.playlistOffset = 0;
            			audioService.setAutoResume(false);
            			audioService.seekTo(0);
            			if(cacheService != null) {
            				cacheService.setProgress(playlist.getUri(itemId), 0);
            			}
            			changed = true;
            		} else if(cacheService != null) {
            			cacheService.setProgress(playlist.getUri(itemId), 0);
            			changed = true;
            		}
            		// The rows are redrawn only when something changed, so progress shown in a row
            		// reflects the reset.
            		if(changed) {
            			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            			if(adapter != null) {
            				adapter.notifyDataSetChanged();
            				return true;
            			}
            		}
            	}
            	break;

            // Deletes the cached file, through the bound cache service or through a DELETE intent
            // naming the URI.
            case 19:
	            if(playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
	                if(selected != null){
	                	if(cacheService != null) {
                        	cacheService.deleteCachedFile(selected.uri);
	                    	return true;
	                	}
	                	Intent i = new Intent("com.fo4.fifaonline4soundtrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                	i.putExtra("com.fo4.fifaonline4soundtrack.extra.FROM_URI", selected.uri);
	                	startService(i);
	                	return true;
	                }
	            }
	            break;

            // Unknown groups get the default handling and its return value.
            default:
	            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen and starts the playlist: controls inflated and wired, the list set up,
     * saved state restored, intent extras read, and the playlist loaded or built. Binding and
     * receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The LocalBroadcastManager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.fo4.fifaonline4soundtrack.R.string.Audio360319_activity_title);
        // The stub is inflated here rather than in the layout, so the control views exist only
        // after this step and the findViewById calls below depend on it.
        ViewStub controls = (ViewStub)findViewById(com.fo4.fifaonline4soundtrack.R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(com.fo4.fifaonline4soundtrack.R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id, which the later findViewById
            // calls for the controls rely on.
            controls.setInflatedId(View.NO_ID);
            // inflate returns the new view; a null result hides the stub.
            if(controls.inflate() == null) {
            	controls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
        	playButton = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.play);
        }
        if(playButton != null) {
        	playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.pause);
        }
        if(pauseButton != null){
        	pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.prev);
        if(button != null){
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.next);
        if(button != null){
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.indicator_shuffle);
        if(button != null){
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(com.fo4.fifaonline4soundtrack.R.id.indicator_repeat);
        if(button != null){
        	button.setOnClickListener(this);
        }
        // recyclerView is used without a null check from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(com.fo4.fifaonline4soundtrack.R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip remeasuring when
        // rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label resource is resolved once per instance and used by both share paths.
        if(appNameId == -1) {
            appNameId = AppNameResolver.getLabelRes(this);
        }
        boolean fromNotification = false;
        boolean additional;
        // additional becomes true when an info dialog was showing or an info request was pending;
        // it selects max age 0 for the playlist load below.
        if(savedInstanceState != null) {
            additional = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = additional;
            // The keys read here must match the ones onSaveInstanceState writes, "LastBad7Html"
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem has no task attached yet; showing dialog 3 again runs
            // onPrepareDialog, which starts a fresh fetch for it.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null){
                additional = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown straight away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
            	setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	additional = false;
        }
        Intent intent;
        // "AutoPlayTrack" defaults to -1, meaning no requested track, and "fromNotification"
        // defaults to false.
        if((intent = getIntent()) != null){
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launcher start gives true; a rotation, which has saved state, gives false; a
        // start from the notification gives false.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;
        // While the manager is busy, no second load starts; the running job's broadcast delivers
        // the playlist.
        if(!Audio360319_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_types, com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_files);
            if(playlistExpandable){
                refreshNeeded = true;
                long maxAgeMillis = 0;
                // Example: a normal start loads with a 24-hour max age, and a restore with the
                // info dialog open passes 0.
                if(!this.showingTrackInfo && !additional){
                    maxAgeMillis = 86400000L;
                }
                // refreshNeeded is set first, so the menu built next keeps the refresh item.
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the stored modes, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio360319/playlist_827744_417767_360319";
                expander = expander.fromResources(this, com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_files,com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_titles, com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_descriptions,com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                // audioService is still null at this point, so this only sets up the list and
                // leaves autoplay to onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, and its result arrives by broadcast.
            // refreshNeeded is recomputed only on a fresh launch. On recreation it comes from the
            // saved state.
            if(savedInstanceState == null) {
        	    playlistExpandable = Playlist.isExpandable(this, com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_types, com.fo4.fifaonline4soundtrack.R.array.Audio360319_track_files);
        	    refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists.
            if(Audio360319_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.fo4.fifaonline4soundtrack.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the theme branch of applyThemeColors, giving initial colours before any toolbar
        // swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the info view, and dialog 3, the indeterminate progress. The content is
     * filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	// The inflated view is stored in trackInfoView so onPrepareDialog and onSaveInstanceState
    	// can reach its child views.
    	case 2:
    		trackInfoView = LayoutInflater.from(this).inflate(com.fo4.fifaonline4soundtrack.R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
        	.setView(trackInfoView)
        	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            	@Override
            	public void onClick(DialogInterface dialog, int whichButton) {
            		// OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops
            		// recording the dialog as open.
            		showingTrackInfo = false;
            	}
        	})
        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                showingTrackInfo = false;
	            }
        	})
        	.create();
		    break;
    	// Dialog 3 has no buttons; cancel (back or outside) is its only way out.
    	case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(com.fo4.fifaonline4soundtrack.R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The cancel path runs only while a task exists; a cancel after the result
                    // arrived leaves the state as showTrackInfo set it.
                    if(pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        // Removing the dialog makes the next info request build it again.
                        removeDialog(3);
                    }
                }

            });
            dialog = pd;
            break;

        default:
             dialog = super.onCreateDialog(id);
             break;
    	}
    	return dialog;
    }

    /**
     * Fills the options menu: the share item is shown always or removed, and the refresh item is
     * kept only for expandable playlists, with a deferred spinner started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.fo4.fifaonline4soundtrack.R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.fo4.fifaonline4soundtrack.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.fo4.fifaonline4soundtrack.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.fo4.fifaonline4soundtrack.R.id.share);
        }
        if(refreshNeeded) {
            refreshItem = menu.findItem(com.fo4.fifaonline4soundtrack.R.id.refresh);
            // startRefreshAnimation now finds refreshItem and expands it, which also clears the
            // pending flag.
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.fo4.fifaonline4soundtrack.R.id.refresh);
        }
        // This is AndromoActivity's three-argument overload, receiving the inflater used above.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(com.fo4.fifaonline4soundtrack.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the task's thread.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // audioService is dropped before super.onDestroy.
        audioService = null;
        super.onDestroy();
    }

   /**
    * Routes options-menu picks; handled picks return true, and the rest, including the shuffle
    * choices and repeat choices without a playlist, go on to the default handling.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        Playlist.ShuffleMode mode = null;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so the refreshed list can scroll back
            // to it.
            case com.fo4.fifaonline4soundtrack.R.id.refresh:
                saveListState();
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                break;
            case com.fo4.fifaonline4soundtrack.R.id.goto_current_track:
                Toast.makeText(this, com.fo4.fifaonline4soundtrack.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle choices apply the mode without a toast but leave handled false.
            case com.fo4.fifaonline4soundtrack.R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case com.fo4.fifaonline4soundtrack.R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            case com.fo4.fifaonline4soundtrack.R.id.repeat_mode_all:
                // The repeat choices are applied only when a playlist exists; otherwise they fall
                // to the default handling.
                if(playlist != null) {
                	Playlist.RepeatMode rmode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rmode, null);
                } else {
                    handled = false;
                }
                break;
            case com.fo4.fifaonline4soundtrack.R.id.repeat_mode_single:
                if(playlist != null) {
                	Playlist.RepeatMode rmode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rmode, null);
                } else {
                    handled = false;
                }
                break;
            case com.fo4.fifaonline4soundtrack.R.id.repeat_mode_off:
                if(playlist != null) {
                	Playlist.RepeatMode rmode = Playlist.RepeatMode.OFF;
                    setRepeatMode(rmode, null);
                } else {
                    handled = false;
                }
                break;
            // Builds share text from the service's current track when it has one, otherwise from
            // the local current item, and otherwise from the app name.
            case com.fo4.fifaonline4soundtrack.R.id.share:
                String tlabel = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no-track text is never shared as a title.
                    if(title != null && title.length() > 0 && !title.equals(getString(com.fo4.fifaonline4soundtrack.R.string.no_track))){
                        tlabel = getString(com.fo4.fifaonline4soundtrack.R.string.listening_to, title);
                    }
                    AudioItem aitem = audioService.getCurrentItem();
                    // A linked item adds its URI, after a space when a title is already present.
                    if (aitem != null && aitem.hasLink()) {
                        if(tlabel.length() > 0) {
                        	tlabel = tlabel + " ";
                        }
                        tlabel = tlabel + aitem.uri;
                    }
                } else {
                	// Without a service track, the local current item is used only when an index
                	// is set; formatTrackLabel already appends its link.
                	if ( playlist != null && playlist.getCurrentIndex() != -1) {
                    	tlabel = formatTrackLabel(playlist.getCurrentItem());
                    }
                }
                // An empty result falls back to "listening to" plus the app name.
                if(tlabel.length() == 0) {
                	tlabel = getString(com.fo4.fifaonline4soundtrack.R.string.listening_to, AppNameResolver.getName(this, appNameId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", tlabel);
                startActivity(intent);
                break;
            case com.fo4.fifaonline4soundtrack.R.id.stop:
                if(audioService != null) {
                    Intent sintent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    startService(sintent);
                }
                break;
            default:
                handled = false;
        }
        if(handled){
        	return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so the next refreshPlaylistView restores it.
        saveListState();
        retainingInstance = false;
    }

   /**
    * Fills dialog 2 from the stored strings, or starts the metadata fetch for dialog 3 according
    * to the item's kind.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        	case 2: 
        		// Each section below is hidden (GONE) when its text is null or empty and shown
        		// otherwise.
        		if(showingTrackInfo && trackInfoView != null) {
                    // An empty title shows the "no title" string instead of a blank line.
                    TextView titleText = (TextView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.fo4.fifaonline4soundtrack.R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0){
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0){
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0){
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll view is handled only inside the description branch, so
                            // with no description the saved offset is not applied.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.scrollview);
                            if(scrollView != null){
                                // Posting runs the scroll after the new text has been laid out, so
                                // trackInfoScrollY applies to the new content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                         if(descriptionText != null) {
                             descriptionText.setVisibility(View.GONE);
                         }
                    }
                }
        		break;
         	case 3:
                 // The item is copied to a final local for use below.
                 final AudioItem mitem = pendingItem;
                 if(mitem != null){
                     // Live streams ask the stream for metadata unless the URI equals lastBadHtml,
                     // in which case empty metadata is shown at once.
                     if(mitem.type.isLiveStream()){
                         if(isNewBadHtml(mitem.uri)) {
                            pendingItem = mitem;
                            Audio360319LoadListener listener = new Audio360319LoadListener(this, mitem);

                            // The task is stored in pendingTask so cancelling dialog 3 or
                            // destroying the activity can cancel it.
                            StreamMetadataTask stateTask = new StreamMetadataTask(listener);
                            pendingTask = stateTask;
                            stateTask.execute(new String[] {
                                    mitem.uri
                            });
                            return;
                         }
                         // TrackMetadata.empty() makes showTrackInfo take its no-metadata branch,
                         // showing just the title and description.
                         showTrackInfo(mitem, TrackMetadata.empty());
                         return;
                     } else {
                         pendingItem = mitem;
                         Audio360319InfoCallback listener = new Audio360319InfoCallback(this, mitem);
                         // Bundled assets are read through an AssetFileDescriptor; every other
                         // item goes through CacheMetadataTask by URI.
                         if(mitem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try {
                                String uri = mitem.uri;
                                String folder = (playlist != null ? playlist.audioFolder : null);
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] {
                                        getAssets().openFd(path)
                                });
                                return;
                            } catch(IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if(handler != null) {
                                    handler.post(new Audio360319ShowInfoRunnable(this, mitem));
                                }
                                return;
                            }
                        } else {
                             // The cache task receives only the URI.
                             CacheMetadataTask cacheTask = new CacheMetadataTask(listener);
                             pendingTask = cacheTask;
                             cacheTask.execute(new String[] {
                                     mitem.uri
                             });
                             return;
                        }
                     }
                 } else {
                     // Dialog 3 shown with no pending item posts a toast runnable instead of
                     // fetching.
                     if(handler != null) {
                         handler.post(new Audio360319ToastRunnable(this));
                         return;
                     }
                 }
                 return;

         default:
            return;
        }
    }

    /**
     * Each time the menu opens, the stored modes check one item in each submenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;

        MenuItem modeItem = menu.findItem(com.fo4.fifaonline4soundtrack.R.id.shuffle_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                shuffleMode = getShuffleMode();
                MenuItem item = null;
                // Example: a stored SHUFFLE, or any mode other than SEQUENTIAL, checks "shuffle
                // on".
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = modeMenu.findItem(com.fo4.fifaonline4soundtrack.R.id.shuffle_mode_off);
                } else {
                	item = modeMenu.findItem(com.fo4.fifaonline4soundtrack.R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(com.fo4.fifaonline4soundtrack.R.id.repeat_mode);
        if(modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode rmode = getRepeatMode();
                MenuItem item = null;
                // ONE_TRACK and ALL_TRACKS have their own items; every other mode checks "repeat
                // off".
                switch(rmode) {
                	case ONE_TRACK:
                		item = modeMenu.findItem(com.fo4.fifaonline4soundtrack.R.id.repeat_mode_single);
                		break;
                	case ALL_TRACKS:
                		item = modeMenu.findItem(com.fo4.fifaonline4soundtrack.R.id.repeat_mode_all);
                		break;
                	default:
                		item = modeMenu.findItem(com.fo4.fifaonline4soundtrack.R.id.repeat_mode_off);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage prompt from setTrackAsSound. The track comes from pendingTrackIndex, not
     * from the callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as for an interrupted request, counts as denied and does
                // nothing.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after every answer, the default case included.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date according to
     * the manager's status: EXPANDED expands again and SAVED loads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.reset();
            // Any other status leaves the current playlist alone.
            PlaylistStatus status = Audio360319_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
            	loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

   /**
    * Writes the keys onCreate reads back, so the two must stay in step.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when a request is in flight, so a missing key restores as
        // null.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise
        // "TrackInfoScrollY" is not written and the restore defaults to 0.
        if(showingTrackInfo) {
            if(trackInfoView != null ){
                View scrollView = trackInfoView.findViewById(com.fo4.fifaonline4soundtrack.R.id.scrollview);
                if(scrollView != null){
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The status text is saved so the title can be shown at once on recreation.
        outState.putString("StatusText", statusText);
    }
    /**
     * Both connections are created in the constructor; playerConnection is the one bound in
     * onStart and unbound in onStop.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceBinding turns true when bindService is called and stays true until onStop. Together
     * with serviceBound it stops onStart from binding twice and makes onStop unbind in either
     * state.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean labelVisible;
    /**
     * Final and created in the constructor, so it always exists; the null checks on it never see
     * null.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * An explicit track index from the launch intent, -1 for none; it is consumed by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack;
    /**
     * Started for the Paused state and stopped for the others; the runnable it repeats is built in
     * the constructor.
     */
    private BlinkController statusBlinker;
    /**
     * updateSeekBar and the Stopped handler look this up again, because onStop nulls it.
     */
    private SeekBar seekBar;
    private Runnable progressUpdater;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * A null value makes updateSeekBar write the service's now-playing text and makes setTitleText
     * look the view up again.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binds the player service, registers the three local receivers once each, and refreshes the
     * seek bar. onStop undoes each step, so they pair across every start and stop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel in the binding intent.
            Intent intent = new Intent("com.fo4.fifaonline4soundtrack.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fo4.fifaonline4soundtrack.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep each receiver from being registered twice; onStop nulls them after
        // unregistering.
        if(audioServiceReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.broadcast.ERROR");
        	filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(ringtoneReceiver == null){
        	IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR");
        	filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null){
        	IntentFilter filter = new IntentFilter("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.ERROR");
        	filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only for expandable playlists, and only while the manager
        // is not saving or expanding.
        if(playlistExpandable) {
            // No save is sent while the manager is already saving or expanding.
            if(!Audio360319_PlaylistManager.isSavingOrExpanding(this)) {
              savePlaylist();
            }
        }
        // The cache sync is cancelled here because it reads the activity's services and playlist.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // unbindService also runs when only a bind is pending, which drops the pending connection.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        // Clearing the cached views makes the next start look them up again.
        titleView = null;
        seekBar = null;
        // The spinner is collapsed and its pending flag cleared, so a stopped screen does not
        // resume it.
        stopRefreshAnimation();
    }

    /**
     * Colours the controls box with the toolbar background unless that colour is 0xffffffff, then
     * recolours the controls from the contrast colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int contrastColor) {
        if(backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
            LinearLayout controlsBox = (LinearLayout) findViewById(com.fo4.fifaonline4soundtrack.R.id.music_controls);
            if (controlsBox != null) {
                 controlsBox.setBackgroundColor(toolbarColor);
             }
        }
        // contrastColor decides applyThemeColors' branch in the same way onCreate's -1 does.
        applyThemeColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.fo4.fifaonline4soundtrack.R.layout.audio_main);
    }

    private void setTitleText(String title)
    {
        // statusText keeps the text even when the view cannot be found.
        statusText = title;
        TextView titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(com.fo4.fifaonline4soundtrack.R.id.track_title);
        }
        titleText = titleView;
        if(titleText != null){
            titleText.setText(title);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.fo4.fifaonline4soundtrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.fo4.fifaonline4soundtrack.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the local one
     * and is synced with the service, a missing save triggers an expansion, and an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Loaded and expanded playlists go through the same steps, except that only a loaded
            // one is saved again and only an expanded one stops the spinner.
            boolean isLoaded = "com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (isLoaded) {
                // Decided before the playlist is replaced, against the old local one. Example: no
                // service gives false, a service with no playlist gives true, and a service on a
                // different playlist gives false.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the playlist over through this static slot; a null slot skips
                // the update.
                Playlist loaded = Audio360319_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the view refresh, so the rows show the
                    // current index and state it copied.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // updateService is true only when audioService was non-null above.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                    updateSeekBar();
                    // A paused service on this playlist restarts the blinking label after a
                    // reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
                return;
            }
            // With no saved playlist to load, the resources are expanded instead.
            if ("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // The expanded playlist goes through the same steps as a loaded one, without the save,
            // because the manager saved it already.
            if ("com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio360319_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistOffset = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. ERROR carries a PlaylistStatus name, and valueOf
            // throws for any other string.
            if (!"com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.fo4.fifaonline4soundtrack.Audio360319.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.fo4.fifaonline4soundtrack.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs UI work, stopping the spinner; saving and loading
                    // errors are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls, but only while the service holds this
     * activity's playlist, so another screen's playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            String text;
            RecyclerView.Adapter adapter;
            // State changes update the buttons, label blinking and title, then redraw every row so
            // the playing row is marked.
            if ("com.fo4.fifaonline4soundtrack.broadcast.STATE_CHANGED".equals(action)) {
            	AudioService.PlaybackState plistState;
                String playbackState = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.STATE");
                // The STATE extra must be present and name a PlaybackState; a null string throws
                // NullPointerException and an unknown name throws IllegalArgumentException.
                plistState = AudioService.PlaybackState.valueOf(playbackState);
                switch (plistState) {
                // Preparing counts as playing, so pause shows while buffering and the time resets
                // to "0:00".
                case Preparing:
                	if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // isPlaying is passed as true directly, not read from the service.
                    updatePlayPauseButtons(true);
                    if ((statusBlinker != null) && (currentTimeView != null)) {
                    	statusBlinker.stop();
                    	currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                    	seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped resets the bar and time, shows play, and stops the blinking with the
                // label left visible.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(com.fo4.fifaonline4soundtrack.R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if ((statusBlinker != null) && (currentTimeView != null)) {
                    	statusBlinker.stop();
                    	currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared unless it already shows the no-track string.
                    if ((statusText != null) &&
                    		(!statusText.equals(getString(com.fo4.fifaonline4soundtrack.R.string.no_track))))  {
                    	setTitleText("");
                    }
                    break;
                // updateSeekBar restarts the once-a-second progress poller.
                case Playing:
                	updateSeekBar();
                	updatePlayPauseButtons(true);
                    if ((statusBlinker != null) && (currentTimeView != null)) {
                    	statusBlinker.stop();
                    	currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused keeps the position and starts the blinking current-time label.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // recyclerView is used without a null check, so this receiver needs onCreate to
                // have run.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fo4.fifaonline4soundtrack.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the bar and label only when the bar is known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.fo4.fifaonline4soundtrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.fo4.fifaonline4soundtrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no-track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                     nowPlayingText = getString(com.fo4.fifaonline4soundtrack.R.string.no_track);
                } else if((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) &&
                		   (!statusText.equals(getString(com.fo4.fifaonline4soundtrack.R.string.no_track)))) {
                	// While stopped, new text blanks the title unless it shows no-track, matching
                	// the Stopped handling.
                	nowPlayingText="";
                }
                setTitleText(nowPlayingText);
            } else if (!"com.fo4.fifaonline4soundtrack.broadcast.TRACK_CHANGED".equals(action)
                    && "com.fo4.fifaonline4soundtrack.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast with a message shows that message as the title; TRACK_CHANGED
                // falls through with no action.
                text = intent.getStringExtra("com.fo4.fifaonline4soundtrack.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTitleText(text);
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records for every playlist item with the disk, the network
     * and the service's playback state in the background, and redraws the list afterwards if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; doInBackground dereferences it without a null check and
         * reads the activity's fields from the worker thread.
         */
        Audio360319 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Any record change sets this, and onPostExecute redraws only when it is true.
            boolean bChanged = false;
            boolean bWifiConnected;
            Playlist currentPlaylist = activity.playlist;
            if(currentPlaylist != null && activity.cacheService != null) {
                // Both network states are read once per pass, so every item is judged against the
                // same snapshot.
                bWifiConnected = NetworkState.isWifiConnected();
                boolean bConnected = NetworkState.isConnected();
                if(activity.audioService != null) {
                    // bCurrent says whether the service holds this playlist; only then can an
                    // item's state follow the playback state.
                    boolean bCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currItem;
                    if(bCurrent) {
                        currItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, currItem is empty; bSame is
                        // used only together with bCurrent, so its value does not matter then.
                        currItem = AudioItem.empty();
                    }
                    int listSize = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    while(i < listSize && !isCancelled()) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if(ai != null){
                            String uri = ai.uri;
                            boolean bSame = ai.isSameAs(currItem);
                            // Untracked URIs skip the record checks but can still get a playback
                            // state below.
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cache flag survives only when bWifiConnected holds and the file
                                // is still on disk. Otherwise it is cleared.
                                if(cacheItem.cached){
                                    // Example: a cached item while Wi-Fi is off loses its flag
                                    // even though the file is present; it also loses it when the
                                    // file is gone.
                                    boolean bResetCacheFlag = !(bWifiConnected && activity.isCurrentlyDownloaded(cacheItem.fileName));
                                    if(bResetCacheFlag) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        bChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    // A DOWNLOADED item becomes cached only with Wi-Fi and the
                                    // file on disk; otherwise its state drops to NONE. Either way
                                    // the pass counts as changed.
                                    boolean bSetCacheFlag = bWifiConnected && activity.isCurrentlyDownloaded(cacheItem.fileName);
                                    if(bSetCacheFlag) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    bChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items are queued again whenever any
                                // connection is up.
                                if(bConnected && state == CacheItem.CacheState.QUEUED){
                                    if(ai.isRemote() && !ai.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(ai.uri);
                                    }
                                } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING){
                                    // A PLAYING or STREAMING record for an item that is not the
                                    // service's current one is set to STOPPED.
                                    if(!bCurrent || !bSame) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        bChanged = true;
                                    }
                                }
                            }
                            // The service's current item on this playlist gets STREAMING or
                            // PLAYING while audio plays and PAUSED while paused; a stopped service
                            // leaves the record unchanged.
                            if(bCurrent && bSame) {
                                CacheItem.CacheState state;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setState(uri, state);
                                    bChanged = true;
                                } else if(activity.audioService.isPaused()){
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    bChanged = true;
                                }
                            }
                        }
                        i++;
                      }
                } else {
                    // Without a service, only the cache-flag and downloaded checks run; no
                    // playback states are written.
                    int listSize = activity.playlist.size();
                    int i = 0;
                    while(i < listSize && !isCancelled()) {
                        AudioItem ai = activity.playlist.getItem(i);
                        if(ai != null) {
                        	String uri = ai.uri;
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if(cacheItem.cached){
                                	boolean bResetCacheFlag = !(bWifiConnected && activity.isCurrentlyDownloaded(cacheItem.fileName));
                                    if(bResetCacheFlag) {
                                        activity.cacheService.setCacheFlag(uri, false);
                                        bChanged = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                    boolean bSetCacheFlag = bWifiConnected && activity.isCurrentlyDownloaded(cacheItem.fileName);
                                    if(bSetCacheFlag) {
                                        activity.cacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    bChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(bChanged);
         }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged pass leaves the list as it is.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
