/*
 * Stand-in for the remote rewards web app that the SDK drives in its WebView. It answers the
 * page's JavaScript functions that the SDK calls (through WebAppShadow), calls the SDK back
 * through the page's bridge URL, and serves its own images from 127.0.0.1. Every reply is
 * computed from the call and from the state a run sets up: the app keys it serves, the
 * achievements defined for a key and the rewards.
 */
package rewards.webapp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class RewardsWebApp {

    /** Where the page sends its calls to the SDK. */
    public static final String BRIDGE = "https://garmeza-bridge/";

    /** The sprite: four 60 px frames side by side. */
    public static final String SPRITE = "sprite.png";
    /** The badge's mask, read relative to the page as the SDK reads masks. */
    public static final String MASK = "mask.png";
    public static final String REWARD = "reward.png";

    private static final Map<String, Boolean> servedKeys = new HashMap<String, Boolean>();
    private static final Map<String, Map<String, String[]>> achievements = new HashMap<String, Map<String, String[]>>();
    private static final Map<String, List<String>> rewards = new HashMap<String, List<String>>();

    /** Every script the SDK ran in the page, in order. */
    public static final List<String> calls = new ArrayList<String>();
    /** The ids of the achievements reached so far. */
    public static final List<String> reached = new ArrayList<String>();
    /** What sendUserActivity and setLocation delivered. */
    public static final List<JSONObject> userActivity = new ArrayList<JSONObject>();
    public static final List<JSONObject> locations = new ArrayList<JSONObject>();
    /** The paths of the images fetched from this stand-in's server. */
    public static final List<String> served = Collections.synchronizedList(new ArrayList<String>());

    private static String appKey;
    private static String confirmed;
    private static WebView page;
    private static volatile String pageBase;
    private static HttpServer assetServer;
    private static boolean picassoInstalled;

    private RewardsWebApp() {
    }

    // ---- state a run sets up ----

    /** Forgets the keys, achievements, rewards and everything recorded. */
    public static void reset() {
        servedKeys.clear();
        achievements.clear();
        rewards.clear();
        calls.clear();
        reached.clear();
        userActivity.clear();
        locations.clear();
        served.clear();
        appKey = null;
        confirmed = null;
    }

    /** Serves an app key; the SDK is enabled or disabled for it. */
    public static void serveKey(String key, boolean sdkEnabled) {
        servedKeys.put(key, sdkEnabled);
    }

    /** Defines an achievement; its notification's click runs onClick (a page function) when given. */
    public static void defineAchievement(String key, String id, String title, String onClick) {
        achievements.computeIfAbsent(key, k -> new LinkedHashMap<String, String[]>()).put(id, new String[] { title, onClick });
    }

    public static void addReward(String key, String imageUrl) {
        rewards.computeIfAbsent(key, k -> new ArrayList<String>()).add(imageUrl);
    }

    /** The WebView in which the page is loaded, or null. */
    public static WebView page() {
        return page;
    }

    /** The URL at which this stand-in serves one of its images. */
    public static String assetUrl(String name) {
        return "http://127.0.0.1:" + assetServer().getAddress().getPort() + "/" + name;
    }

    /** Gives the Robolectric device a connected, available network of each type, named as the SDK reads it. */
    public static void connectDevice(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName",
                    info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            ShadowNetworkInfo shadow = Shadow.extract(info);
            shadow.setConnectionStatus(NetworkInfo.State.CONNECTED);
            shadow.setAvailableStatus(true);
        }
    }

    // ---- what a user does in the page ----

    public static void exit() {
        callSdk("exit");
    }

    public static void showWebView() {
        callSdk("showWebView");
    }

    public static void appStoreURL(String url) {
        callSdk("appStoreURL", url);
    }

    public static void setRenderingMode(String mode) {
        callSdk("setRenderingMode", mode);
    }

    /** level is log, debug, warn or error. */
    public static void log(String level, String message) {
        callSdk(level, message);
    }

    // ---- the page ----

    static void pageLoaded(WebView view, String url) {
        if (url.startsWith("javascript:")) {
            return;
        }
        page = view;
        pageBase = url.substring(0, url.lastIndexOf('/') + 1);
        installImageLoader(view.getContext().getApplicationContext());
    }

    static void pageDestroyed(WebView view) {
        if (page == view) {
            page = null;
        }
    }

    /**
     * Unlike WebView, no JavaScript runs here: the script must read name(args), with the name
     * taken before the first '(' and the arguments up to the last ')', or substring throws; the
     * reply is worked out at once on the calling thread, and only its delivery to the callback is
     * posted to the main looper.
     */
    static void evaluate(String script, final ValueCallback<String> callback) {
        calls.add(script);
        final String reply;
        try {
            reply = run(script.substring(0, script.indexOf('(')),
                    script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad arguments in " + script, e);
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(reply);
                }
            });
        }
    }

    /** Runs one page function and returns its value as a WebView returns it: JSON text, "null" for none. */
    private static String run(String function, String arguments) throws JSONException {
        switch (function) {
            case "init": {
                appKey = new JSONObject(arguments).optString("appKey");
                boolean served = servedKeys.containsKey(appKey);
                if (served) {
                    callSdk("initialized", true);
                }
                return quote(String.valueOf(served));
            }
            case "getAPISetting": {
                String setting = arguments.replace("'", "");
                return setting.equals("sdk.enabled") && servedKeys.containsKey(appKey)
                        ? quote(String.valueOf(servedKeys.get(appKey))) : "null";
            }
            case "getUserRewards": {
                JSONArray list = new JSONArray();
                for (String url : rewards.getOrDefault(appKey, new ArrayList<String>())) {
                    list.put(new JSONObject().put("image_urls", new JSONObject().put("S", url)));
                }
                return quote(json(new JSONObject().put("rewards", list)));
            }
            case "getUserAchievements": {
                JSONArray list = new JSONArray();
                for (String id : reached) {
                    list.put(new JSONObject().put("id", id).put("title", achievement(id)[0]));
                }
                return quote(json(new JSONObject().put("achievements", list)));
            }
            case "achievementReached": {
                String id = new JSONObject(arguments).getString("id");
                if (achievement(id) != null) {
                    reached.add(id);
                    confirmed = id;
                    callSdk("achievementConfirmed");
                } else {
                    callSdk("achievementFailed");
                }
                return "null";
            }
            case "sendUserActivity":
                userActivity.add(new JSONObject(arguments));
                return "null";
            case "setLocation":
                locations.add(new JSONObject(arguments));
                return "null";
            case "getViewHTML":
                return confirmed == null ? "null" : quote(notificationHtml(achievement(confirmed)));
            case "getViewCSS":
                return confirmed == null ? "null"
                        : quote(notificationCss(new JSONObject(arguments).optString("location", "default")));
            case "showWebView":
                callSdk("showWebView");
                return "null";
            default:
                return "null";
        }
    }

    private static String[] achievement(String id) {
        Map<String, String[]> defined = achievements.get(appKey);
        return defined == null ? null : defined.get(id);
    }

    private static String notificationHtml(String[] achievement) {
        String onClick = achievement[1] == null ? "" : " onClick=\"" + achievement[1] + "\"";
        return "<html><body>\n<div id=\"banner\"" + onClick + ">\n<div id=\"badge\"></div>\n"
                + "<div id=\"title\"><p class=\"title\">" + achievement[0] + "</p></div>\n</div>\n</body></html>";
    }

    /** The notification's style, its body placed for the location asked. */
    private static String notificationCss(String location) {
        String vertical = location.startsWith("top") ? "top: 20px;" : location.startsWith("bottom") ? "bottom: 20px;" : "";
        String horizontal = location.endsWith("Left") ? "left: 20px;" : location.endsWith("Right") ? "right: 20px;" : "";
        if (vertical.isEmpty() && horizontal.isEmpty()) {
            vertical = "top: 20px;";
        }
        return "<html><head><style>\n"
                + "body { width: 320px; height: 80px; " + vertical + " " + horizontal
                + " padding: 4px; animation: notify 2s linear 1; }\n"
                + "#banner { width: 100%; height: 100%; background-color: #202840; }\n"
                + "#badge { width: 60px; height: 60px; top: 10px; left: 10px; background-image: url("
                + assetUrl(SPRITE) + "); -webkit-mask-image: url(" + MASK + "); background-position: 0px 0px;"
                + " -webkit-animation: sprite 0.25s steps(3) 2; }\n"
                + "#title { width: 240px; height: 60px; top: 10px; left: 70px; }\n"
                + "p.title { color: #ffd54f; font-family: Helvetica, sans-serif; font-size: 16px;"
                + " font-weight: bold; text-align: left; }\n"
                + "@keyframes notify { from { opacity: 0; transform: translateY(-20px); }"
                + " 50% { opacity: 1; transform: translateY(0px); } to { opacity: 0; } }\n"
                + "@-webkit-keyframes sprite { from { background-position: 0px 0px; }"
                + " to { background-position: -180px 0px; } }\n"
                + "</style></head><body></body></html>";
    }

    /** JSON text as the page's JSON.stringify writes it, with no escaped slashes. */
    private static String json(JSONObject object) {
        // Android's org.json writes every slash as \/ while JSON.stringify writes it bare, so
        // those escapes are undone here.
        return object.toString().replace("\\/", "/");
    }

    /** A string value as a WebView's evaluateJavascript returns it. */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("<", "\\u003C").replace(">", "\\u003E") + "\"";
    }

    /** The page calls the SDK: it loads the bridge URL, which its WebViewClient sees on the main looper. */
    private static void callSdk(String function, Object... args) {
        // Nothing navigates: the URL goes straight to the client's onLoadResource, posted to the
        // main looper, so the SDK sees it only once that looper runs; with no page loaded the call
        // throws at once.
        final WebView view = page;
        if (view == null) {
            throw new IllegalStateException("no page is loaded");
        }
        try {
            JSONArray list = new JSONArray();
            for (Object arg : args) {
                list.put(arg);
            }
            // Example: callSdk("initialized", true) sends
            // {"functionname":"initialized","args":[true]}, URL-encoded and appended to BRIDGE.
            final String url = BRIDGE + URLEncoder.encode(
                    new JSONObject().put("functionname", function).put("args", list).toString(), "UTF-8");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ShadowWebView shadow = Shadow.extract(view);
                    shadow.getWebViewClient().onLoadResource(view, url);
                }
            });
        } catch (JSONException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the page's images ----

    /** Picasso fetches the page's relative URLs from this stand-in's server. */
    private static synchronized void installImageLoader(Context context) {
        // Picasso throws if a second singleton is set, so this runs once per JVM; reset() leaves
        // the flag and the loader in place.
        if (picassoInstalled) {
            return;
        }
        picassoInstalled = true;
        Picasso.setSingletonInstance(new Picasso.Builder(context).downloader(new UrlConnectionDownloader(context) {
            @Override
            protected HttpURLConnection openConnection(Uri uri) throws IOException {
                String url = uri.toString();
                String base = pageBase;
                // Page-relative image URLs are rewritten to the local server instead of the page's
                // own host; any other URL is fetched as given.
                if (base != null && url.startsWith(base)) {
                    url = assetUrl(url.substring(base.length()));
                }
                return (HttpURLConnection) new URL(url).openConnection();
            }
        }).build());
    }

    private static synchronized HttpServer assetServer() {
        if (assetServer == null) {
            try {
                final Map<String, byte[]> images = new HashMap<String, byte[]>();
                images.put("/" + SPRITE, png(240, 60, new Color[] { Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE }));
                images.put("/" + MASK, png(60, 60, new Color[] { Color.WHITE }));
                images.put("/" + REWARD, png(32, 32, new Color[] { Color.MAGENTA }));
                assetServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                assetServer.createContext("/", exchange -> {
                    byte[] body = images.get(exchange.getRequestURI().getPath());
                    served.add(exchange.getRequestURI().getPath());
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                    if (body != null) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(body);
                        }
                    }
                    exchange.close();
                });
                assetServer.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return assetServer;
    }

    /** A plain PNG of equal-width solid frames, one per colour. */
    private static byte[] png(int width, int height, Color[] frames) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        int frameWidth = width / frames.length;
        for (int i = 0; i < frames.length; i++) {
            g.setColor(frames[i]);
            g.fillRect(i * frameWidth, 0, frameWidth, height);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
