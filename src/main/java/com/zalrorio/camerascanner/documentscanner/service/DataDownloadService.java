/*
 * Downloads OCR language data files into a folder on external storage through the Fetch library,
 * and reports their state through a notification, toasts, stored preferences and local broadcasts.
 * A start command reads a URL and passes it to downloadTessData, which builds a high-priority
 * request tagged with the target path, removes any stored download with the same id, then hands it
 * to startDownload. startDownload enqueues the request and installs the single listener. A
 * successful enqueue runs onRequestEnqueued, which creates the notification builder and broadcast
 * intent that the listener callbacks reuse. The "DOWNLOADING" preference is set true on enqueue
 * and set false on error, on completion and in onDestroy.
 */
package com.zalrorio.camerascanner.documentscanner.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func2;

import com.zalrorio.camerascanner.documentscanner.AppPreferences;
import com.zalrorio.camerascanner.documentscanner.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DataDownloadService extends Service {
    /**
     * Built in onCreate with room for ten concurrent downloads, and closed in onDestroy.
     */
    public Fetch fetch;
    static String logTag = "DownloadLangService";

    private FetchListener downloadListener;

    /**
     * A start with no extras keeps the previous value, so that URL is downloaded again. A bundle
     * without "URL" sets this field to null, and then nothing is started.
     */
    private String pendingUrl;

    /**
     * fn is only the file name, used in log lines. The enqueue result comes back through the two
     * callbacks: success goes to onRequestEnqueued and failure to onEnqueueFailed.
     */
    private void startDownload(final Request request, final String fn) {
        try {
            fetch.enqueue(request,
                    enqueuedRequest -> onRequestEnqueued(request, fn, enqueuedRequest),
                    error -> onEnqueueFailed(fn, error));

            // One listener serves every download, so the earlier one gives way to this one.
            if (downloadListener != null) {
                fetch.removeListener(downloadListener);
            }
            // Callbacks read notificationBuilder, notificationManager and broadcastIntent, which
            // only onRequestEnqueued assigns. The null check on the builder makes events that
            // arrive before any successful enqueue do nothing.
            downloadListener = new FetchListener() {
                @Override
                public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {
                    try {
                        if (notificationBuilder != null) {
                            Log.d(logTag, "id: " + getLanguageName(download.getTag()) + " onStarted");

                            Toast.makeText(context, getLanguageName(download.getTag()) + " start downloading", Toast.LENGTH_SHORT).show();
                            // The bar is indeterminate until the first progress event gives a real
                            // percentage.
                            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setContentText("Download started")
                                    .setProgress(100, 0, true);
                            notificationManager.notify(download.getId(), notificationBuilder.build());

                            // "PROG" carries a string: "0", a percent, "completed" or "error".
                            // "TAG" still holds the file path set in onRequestEnqueued, so
                            // receivers can tell languages apart.
                            broadcastIntent.putExtra("PROG", "0");
                            // A copy is sent, so later putExtra calls on the shared intent do not
                            // change a broadcast that is already queued.
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastIntent));
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e(logTag, "onStarted " + e.getMessage());
                    }

                }

                @Override
                public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
                    try {
                        if (notificationBuilder != null) {
                            // The progress is a percentage used directly as the bar position out
                            // of 100. For example, 42 draws the bar at 42/100 and broadcasts PROG
                            // "42".
                            int prog = download.getProgress();
                            Log.d(logTag, "id: " + download.getId() + "  prog:" + prog);

                            notificationBuilder.setContentText(formatTimeLeft(etaInMilliSeconds))
                                    .setProgress(100, prog, false);
                            notificationManager.notify(download.getId(), notificationBuilder.build());

                            broadcastIntent.putExtra("PROG", prog + "");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastIntent));
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e(logTag, "onProgress " + e.getMessage());
                    }

                }

                @Override
                public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

                }

                @Override
                public void onRemoved(Download download) {
                    Log.d(logTag, "id: " + download.getId() + " onRemoved");
                }

                @Override
                public void onDeleted(Download download) {
                    Log.d(logTag, "id: " + download.getId() + " onDeleted");

                }

                @Override
                public void onAdded(Download download) {
                    Log.d(logTag, "id: " + download.getId() + " onAdded");
                }

                @Override
                public void onError(Download download, Error reason, Throwable throwable) {
                    // The flag is cleared before the builder check, so an error with no
                    // notification still leaves the service not marked as downloading.
                    preferences.putBoolean("DOWNLOADING", false);
                    Toast.makeText(context, reason.name() + " error occurred!", Toast.LENGTH_LONG).show();
                    // As in onStarted, the notification and broadcast exist only once a request
                    // was enqueued in this instance.
                    if (notificationBuilder != null) {
                        notificationBuilder.setContentText(reason.name() + " error occurred while downloading!")
                                .setSmallIcon(R.drawable.ic_action_download_white);
                        notificationManager.notify(download.getId(), notificationBuilder.build());
                        // This only leaves foreground state; the service itself keeps running
                        // until it is stopped.
                        stopForeground(true);

                        broadcastIntent.putExtra("PROG", "error");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastIntent));
                    }
                }

                @Override
                public void onCompleted(Download download) {
                    try {
                        if (notificationBuilder != null) {
                            preferences.putBoolean("DOWNLOADING", false);
                            stopForeground(true);

                            // The tag is the absolute target path set in downloadTessData. A
                            // zero-length file is treated as a failure even though Fetch reported
                            // completion.
                            File downloadedFile = new File(download.getTag());
                            if (downloadedFile.length() != 0) {
                                Log.d(logTag, getLanguageName(download.getTag()) + " onCompleted");

                                Toast.makeText(context, getLanguageName(download.getTag()) + " download completed successfully!", Toast.LENGTH_LONG).show();
                                notificationBuilder.setContentText("Download Completed")
                                        .setProgress(0, 0, false)
                                        .setSmallIcon(R.drawable.ic_action_download_white);
                                notificationManager.notify(download.getId(), notificationBuilder.build());

                                broadcastIntent.putExtra("PROG", "completed");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastIntent));

                            } else {
                                broadcastIntent.putExtra("PROG", "error");
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastIntent));

                                notificationBuilder.setContentText("Error in downloading")
                                        .setSmallIcon(R.drawable.ic_action_download_white);
                                notificationManager.notify(download.getId(), notificationBuilder.build());
                                // The entry is removed from Fetch and the empty file deleted, so
                                // the next request for this language starts from nothing.
                                fetch.remove(download.getId());
                                stopForeground(true);

                                File file = new File(download.getTag());
                                Log.d(logTag, "file length: " + file.length());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        } else {
                            // With no builder, no enqueue succeeded in this service instance, so
                            // the delivered file is deleted rather than kept.
                            Toast.makeText(context, "server not responds!", Toast.LENGTH_SHORT).show();
                            File file = new File(download.getTag());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        Log.e(logTag, "onCompleted " + e.getMessage());
                    }
                }

                @Override
                public void onCancelled(Download download) {
                    Log.d(logTag, "id: " + download.getId() + " onCancelled");
                }

                @Override
                public void onPaused(Download download) {
                    Log.d(logTag, "id: " + download.getId() + " onPaused");
                }

                @Override
                public void onWaitingNetwork(Download download) {
                    Log.d(logTag, "id: " + download.getId() + " onWaitingNetwork");
                }

                @Override
                public void onQueued(Download download, boolean waitingOnNetwork) {
                    Log.d(logTag, "id: " + download.getId() + " onQueued");
                }
            };
            fetch.addListener(downloadListener);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Only the "URL" extra is read. It is stored for onStartCommand to act on.
     */
    private void readIntentExtras(Bundle extras) {
        if (extras != null) {
            pendingUrl = extras.getString("URL");
        }
    }

    /**
     * The file name is the URL text after the last slash. For example, a URL ending in
     * "/eng.traineddata" is saved as DocsScanner/.data/tessdata/eng.traineddata under external
     * storage.
     */
    private void downloadTessData(String url) {
        try {
            File directory = new File(Environment.getExternalStorageDirectory(), "/DocsScanner/.data/tessdata/");
            if (!directory.exists()) {
                directory.mkdir();
            }

            final File file = new File(Environment.getExternalStorageDirectory(), "/DocsScanner/.data/tessdata/" + url.substring(url.lastIndexOf("/") + 1));

            final String fn = url.substring(url.lastIndexOf("/") + 1);
            // Fetch derives the request id from the URL and file path, so the same language maps
            // to the same id again, which lets getDownload find an earlier entry.
            final Request request = new Request(url, file.getAbsolutePath());
            // The tag holds the path, so the callbacks recover both the file and the language name
            // from download.getTag().
            request.setTag(file.getAbsolutePath());
            request.setPriority(Priority.HIGH);
            request.setNetworkType(NetworkType.ALL);


            // The lookup is asynchronous, and startDownload runs inside its callback. Enqueuing
            // therefore happens only after any stale entry is removed.
            fetch.getDownload(request.getId(), new Func2<Download>() {
                @Override
                public void call(Download download) {
                    // drop any earlier download with the same id before enqueuing again
                    if (download != null) {
                        fetch.remove(request.getId());
                    }
                    startDownload(request, fn);
                }
            });

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Only the minutes and seconds fields are printed, so whole hours of remaining time do not
     * show.
     */
    public String formatTimeLeft(long millis) {
        Date date = new Date(millis);
        return "time " + new SimpleDateFormat("mm:ss").format(date) + " left";
    }

    /**
     * The code is taken from the text after the last slash: seven characters for the two Chinese
     * file names, otherwise the first three. For example, "/x/deu.traineddata" gives "deu", which
     * maps to "German(Deutsche)". An unknown code returns the whole file name.
     */
    public String getLanguageName(String filename) {
        String string;
        String lang = filename.substring(filename.lastIndexOf("/") + 1);
        String code;

        // Three letters would give "chi" for both Chinese files, so they are matched in full to
        // keep simplified and traditional apart.
        if (lang.equals("chi_sim.traineddata") || lang.equals("chi_tra.traineddata")) {
            code = lang.substring(0, 7);
        } else {
            code = lang.substring(0, 3);
        }

        switch (code) {
            case "eng":
                string = "English";
                break;
            case "spa":
                string = "Spanish(Español)";
                break;
            case "por":
                string = "Portuguese(Português)";
                break;
            case "jpn":
                string = "Japanese(日本人)";
                break;
            case "ita":
                string = "Italian(italiana)";
                break;
            case "fra":
                string = "French(Français)";
                break;
            case "tur":
                string = "Turkish(Türk)";
                break;
            case "nld":
                string = "Dutch(Nederlands)";
                break;
            case "afr":
                string = "Afrikaans";
                break;
            case "ben":
                string = "Bengali( বাঙালি )";
                break;
            case "chi_sim":
                string = "Chinese(简体中文)";
                break;
            case "chi_tra":
                string = "Chinese(中國傳統的)";
                break;
            case "dan":
                string = "Danish(Dansk)";
                break;
            case "deu":
                string = "German(Deutsche)";
                break;
            case "frk":
                string = "German(Fraktur)";
                break;
            case "ell":
                string = "Greek(Modern)";
                break;
            case "grc":
                string = "Greek(Ελληνικά)";
                break;
            case "hin":
                string = "Hindi(हिंदी)";
                break;
            case "ind":
                string = "Indonesian";
                break;
            case "kor":
                string = "Korean(한국어)";
                break;
            case "msa":
                string = "Malay(Melayu)";
                break;
            case "nor":
                string = "Norwegian(norsk)";
                break;
            case "fas":
                string = "Persian(فارسی) ";
                break;
            case "ron":
                string = "Romanian(Română)";
                break;
            case "rus":
                string = "Russian(русский)";
                break;
            case "swe":
                string = "Swedish(svenska)";
                break;
            case "tha":
                string = "Thai(ไทย)";
                break;
            case "vie":
                string = "Vietnamese(Tiếng Việt)";
                break;
            default:
                string = lang;
        }
        return string;
    }

    public AppPreferences preferences;
    Context context;
    /**
     * Records the flag, tag and URL in preferences and builds the shared notification state. The
     * notification id is the request id, which is the same id the listener callbacks pass as
     * download.getId(), so all updates replace one notification.
     */
    public void onRequestEnqueued(Request request, final String fn, Request enqueuedRequest) {
        preferences.putBoolean("DOWNLOADING", true);
        preferences.putString("TAG", request.getTag());
        preferences.putString("URL", request.getUrl());
        Log.d(logTag, fn + " request was successfully enqueued for download.");



        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel has its sound turned off. Creating a channel that already exists again
            // does not add a second one.
            String channelId = "download";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "OCR Languages Download", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new Notification.Builder(context, channelId);

        } else {
            notificationBuilder = new Notification.Builder(context);
        }

        notificationBuilder.setContentTitle(getLanguageName(request.getTag()))
                .setSmallIcon(R.drawable.ic_action_download_white)
                .setContentText("Download enqueue")
                .setProgress(100, 0, true);
        int notificationId = request.getId();
        notificationManager.notify(notificationId, notificationBuilder.build());

        // Below Android O the service is not promoted to the foreground; only the notification is
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId, notificationBuilder.build());
        }

        // A fresh intent is built for each enqueued download, with its action and "TAG" fixed
        // here; the callbacks change only "PROG".
        broadcastIntent = new Intent("OCR_DOWNLOAD_ACTION");
        broadcastIntent.putExtra("TAG", request.getTag());
        broadcastIntent.putExtra("PROG", "0");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(broadcastIntent));
    }


    /**
     * Only logs and leaves foreground state. The DOWNLOADING flag, the preferences and any
     * notification are left as they were.
     */
    public void onEnqueueFailed(String fn, Error error) {
        Log.d(logTag, fn + " An error occurred enqueuing the request.");
        stopForeground(true);
    }

    public NotificationManager notificationManager;
    public Intent broadcastIntent;

    public Notification.Builder notificationBuilder;

    public void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Binding is refused, so the service can only be used through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // context is the service itself and is used for toasts, the notification system
            // service and local broadcasts.
            context = this;
            preferences = new AppPreferences(this);

            FetchConfiguration.Builder fetchConfiguration = new FetchConfiguration.Builder(context);
            fetchConfiguration.setDownloadConcurrentLimit(10);
            // Every later call on fetch depends on this succeeding. If it throws, the error is
            // only logged and fetch stays null.
            fetch = Fetch.Impl.getInstance(fetchConfiguration.build());

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
    }

    /**
     * Closing fetch ends this Fetch instance, so it must come after everything else that uses it
     * here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            stopForegroundNotification();
            preferences.putBoolean("DOWNLOADING", false);
            fetch.close();
            Log.d(logTag, "destroy");
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

    }

    /**
     * START_STICKY lets the system recreate the service with a null intent. The new instance
     * starts with a null pendingUrl, so no download starts on such a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null)
                readIntentExtras(intent.getExtras());
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        // Every start that has a URL runs a download again, even when the same language is already
        // queued.
        if (pendingUrl != null) {
            downloadTessData(pendingUrl);
        }
        return Service.START_STICKY;
    }
}
