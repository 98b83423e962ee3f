package com.quavano.slipknotnewsong.slipknotalloutlifelyrics.alloutlifelyrics.slipknot.alloutlife.metalsong.musicrock.metal;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a device under Robolectric, shared by the start and the tests. It creates the
 * real services for bindService and hands their binders to the connection, delivers each started
 * intent to its service's onStartCommand (destroying a service once it has stopped itself), and,
 * as the device's decoder, tells ShadowMediaPlayer and ShadowMediaMetadataRetriever what each
 * data source holds by reading its WAV header and INFO tags (a file or a URL anew on each open),
 * and fails what it cannot read. Shared storage is mounted, and the activity's managed dialogs run
 * the framework's own code. It also serves files over HTTP on a free local port for tracks that
 * are remote.
 */
final class Host
{
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;
    private HttpServer server;

    Host()
    {
        audioService = (AudioService) service(AudioService.class.getName());
        cacheService = (AudioCacheService) service(AudioCacheService.class.getName());
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                cacheService.onBind(new Intent(app, AudioCacheService.class)));
        DataSource.setFileDescriptorTransform(Host::decodeDescriptor);
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Launches Audio450348 with the given intent (the launch intent when null) and lets it settle. */
    ActivityController<Audio450348> launch(Intent intent)
    {
        ActivityController<Audio450348> controller = intent == null
                ? Robolectric.buildActivity(Audio450348.class) : Robolectric.buildActivity(Audio450348.class, intent);

        controller.setup();
        settle();
        return controller;
    }

    private Service service(String className)
    {
        Service service = services.get(className);

        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }

    /** Runs the main looper and the started services until nothing has happened for a while. */
    void settle()
    {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;

        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < deadline) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            } else {
                pause();
            }
        }
    }

    /** Runs the device until the condition holds; fails after 20 seconds. */
    void until(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 20000;

        while (! condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the condition did not come true");
            }
            if (! step()) {
                pause();
            }
        }
        settle();
    }

    private boolean step()
    {
        boolean busy = false;

        if (! shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        Intent intent;

        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists a bind among the started services too; a bind is no start.
            if (BindRecorder.bound.remove(intent)) {
                continue;
            }
            String className = intent.getComponent().getClassName();

            lastStartIds.put(className, ++startId);
            service(className).onStartCommand(intent, 0, startId);
            busy = true;
        }
        // A service that stopped itself after its last start is destroyed, unless it is bound.
        for (Map.Entry<String, Integer> entry : lastStartIds.entrySet()) {
            Service service = services.get(entry.getKey());

            if (service != null && service != audioService && service != cacheService
                    && shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == entry.getValue()) {
                service.onDestroy();
                services.remove(entry.getKey());
                busy = true;
            }
        }
        return busy;
    }

    private static void pause()
    {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Serves the body at the path on a local port and returns its URL. */
    String serve(String path, byte[] body, String contentType)
    {
        try {
            if (server == null) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.start();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] asset(String name)
    {
        try {
            return Files.readAllBytes(Paths.get("src/main/assets/Audio450348", name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    void close()
    {
        if (server != null) {
            server.stop(0);
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        // The next test starts as a new process would, with no receivers left registered.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");

            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the WAV that starts at the descriptor's offset and names the source by its content. */
    private static String decodeDescriptor(FileDescriptor fd, long offset)
    {
        try {
            ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            FileInputStream in = new FileInputStream(fd);

            in.getChannel().read(header, offset);
            ByteBuffer content = ByteBuffer.allocate(header.getInt(4) + 8);

            in.getChannel().read(content, offset);
            Wav wav = Wav.read(content.array());
            String key = "fd:" + java.util.Arrays.hashCode(content.array());

            if (wav != null) {
                wav.tell(key);
            }
            return key;
        } catch (IOException | RuntimeException e) {
            return "fd:unreadable:" + offset;
        }
    }

    /** What a player finds in a source: a WAV's length, an endless live stream, or an error. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source)
    {
        String name = nameOf(source);
        // Only a bundled asset's descriptor, named by its content, is remembered; a file or a URL
        // is read on each open.
        Wav wav = name.startsWith("fd:") ? Wav.known.get(name) : open(name);

        // What no decoder can read is never prepared: Decoder fails it.
        return new ShadowMediaPlayer.MediaInfo(wav == null ? 1000 : wav.durationMs, wav == null ? -1 : 0);
    }

    /** Opens a file path or an http URL as a device does: its WAV, an endless live stream, or null. */
    private static Wav open(String name)
    {
        try {
            if (name.startsWith("/")) {
                return Wav.read(Files.readAllBytes(Paths.get(name)));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();

            if (connection.getHeaderField("icy-name") != null) {
                connection.disconnect();
                Wav live = new Wav();

                live.durationMs = Integer.MAX_VALUE;
                return live;
            }
            try (InputStream in = connection.getInputStream()) {
                return Wav.read(in.readAllBytes());
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String nameOf(DataSource source)
    {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");

            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Notes which intents were binds (declared in robolectric.properties). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindRecorder extends ShadowContextImpl
    {
        static final Set<Intent> bound = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
        {
            bound.add(intent);
            return super.bindService(intent, connection, flags);
        }
    }

    /** The player (declared in robolectric.properties): a source that the decoder cannot read fails to prepare. */
    @Implements(MediaPlayer.class)
    public static class Decoder extends ShadowMediaPlayer
    {
        @Implementation
        @Override
        protected void prepareAsync()
        {
            super.prepareAsync();
            if (getMediaInfo().getPreparationDelay() < 0) {
                postEvent((player, shadow) -> shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN,
                        MediaPlayer.MEDIA_ERROR_UNSUPPORTED));
            }
        }
    }

    /** The metadata retriever (declared in robolectric.properties): it reads an http source anew, as the player does. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever
    {
        private Wav wav;

        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers)
        {
            super.setDataSource(uri, headers);
            if (uri.startsWith("http") && (wav = open(uri)) == null) {
                throw new IllegalArgumentException("Unable to read " + uri);
            }
        }

        @Implementation
        @Override
        protected String extractMetadata(int keyCode)
        {
            return wav == null ? super.extractMetadata(keyCode) : wav.tags.get(keyCode);
        }
    }

    /**
     * Activity's managed dialogs as the framework keeps them (declared in robolectric.properties):
     * each show prepares the dialog, a remove dismisses it, and they are saved with the instance state.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            reflector(Framework.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            reflector(Framework.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Framework
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /** A PCM WAV file: its length and its INFO tags. */
    static final class Wav
    {
        static final Map<String, Wav> known = new HashMap<>();
        int durationMs;
        final Map<Integer, String> tags = new HashMap<>();

        static Wav read(byte[] bytes)
        {
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);

            if (bytes.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
                return null;
            }
            Wav wav = new Wav();
            int byteRate = 0;

            for (int pos = 12; pos + 8 <= bytes.length; ) {
                String id = new String(bytes, pos, 4);
                int size = b.getInt(pos + 4);

                if (id.equals("fmt ")) {
                    byteRate = b.getInt(pos + 16);
                } else if (id.equals("data") && byteRate > 0) {
                    wav.durationMs = (int) (size * 1000L / byteRate);
                } else if (id.equals("LIST") && new String(bytes, pos + 8, 4).equals("INFO")) {
                    for (int p = pos + 12; p + 8 <= pos + 8 + size; ) {
                        String tag = new String(bytes, p, 4);
                        int length = b.getInt(p + 4);
                        String value = new String(bytes, p + 8, length).replace("\0", "");

                        switch (tag) {
                            case "INAM": wav.tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, value); break;
                            case "IART": wav.tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, value); break;
                            case "IPRD": wav.tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, value); break;
                            case "ICRD": wav.tags.put(MediaMetadataRetriever.METADATA_KEY_YEAR, value); break;
                            default: break;
                        }
                        p += 8 + length + (length & 1);
                    }
                }
                pos += 8 + size + (size & 1);
            }
            wav.tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(wav.durationMs));
            return wav;
        }

        void tell(String sourceName)
        {
            known.put(sourceName, this);
            for (Map.Entry<Integer, String> tag : tags.entrySet()) {
                ShadowMediaMetadataRetriever.addMetadata(sourceName, tag.getKey(), tag.getValue());
            }
        }
    }
}
