/*
 * Downloads a subscription's sing-box form, picks from it a DNS-over-HTTPS resolver when any
 * outbound enables ECH, and later adds that resolver to the proxy-server-nameserver DNS override.
 * The flow is stage, then bind, then complete: stage fetches and parses a candidate keyed by
 * profile path, bind hands it to an overrider object, and complete writes or deletes
 * node-bootstrap.json after that overrider finishes without error. The file records a SHA-256 of
 * config.yaml. prepare reads the file back, checks that hash, and merges the resolvers into the
 * override JSON through override. override remembers what it inserted so the next call can undo
 * it. All shared static state is guarded by the class lock.
 */
package com.evretix.v2board.clash;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NodeBootstrap {
    private static final String FILE = "node-bootstrap.json";
    private static final String KEY = "proxy-server-nameserver";

    /**
     * Holds one candidate per absolute profile path from stage until bind; a later stage for the
     * same path replaces the earlier one.
     */
    private static final Map<String, Candidate> staged = new HashMap<>();
    /**
     * Weak keys let a binding disappear if its overrider is collected before complete runs.
     */
    private static final Map<Object, Binding> bound = new WeakHashMap<>();
    /**
     * Together with the three fields below, records the single most recent insertion by override,
     * so the next call can restore the dns section to its earlier state.
     */
    private static JSONArray applied;
    private static boolean hadDns;
    private static boolean hadResolvers;
    private static Object previousResolvers;

    /**
     * A null resolvers array means unknown (fetch or parse failed), and complete then leaves any
     * existing file alone; an empty array means no ECH, so the file is deleted; otherwise it holds
     * one URL.
     */
    private static final class Candidate {
        final JSONArray resolvers;

        Candidate(JSONArray resolvers) {
            this.resolvers = resolvers;
        }
    }

    private static final class Binding {
        final File profile;
        final Candidate candidate;

        Binding(File profile, Candidate candidate) {
            this.profile = profile;
            this.candidate = candidate;
        }
    }

    /**
     * Returns an empty array when no outbound's tls.ech.enabled is true. Returns null whenever a
     * resolver cannot be derived that reaches the network directly with ordinary certificate
     * checks; otherwise it returns a one-element array.
     */
    public static JSONArray resolvers(JSONObject config) throws Exception {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) return null;
        Set<String> direct = new HashSet<>();
        boolean ech = false;
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) continue;
            if ("direct".equals(outbound.optString("type")))
                direct.add(outbound.optString("tag"));
            JSONObject tls = outbound.optJSONObject("tls");
            JSONObject echNode = tls == null ? null : tls.optJSONObject("ech");
            if (echNode != null && echNode.optBoolean("enabled")) ech = true;
        }
        // An empty array rather than null tells complete to delete a stale file.
        if (!ech) return new JSONArray();

        JSONObject dns = config.optJSONObject("dns");
        if (dns == null) return null;
        // Used when no DNS rule lists "any" among its outbounds; the first rule that does decides
        // the target server tag.
        String target = "local";
        JSONArray rules = dns.optJSONArray("rules");
        if (rules != null) {
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.optJSONObject(i);
                JSONArray actions = rule == null ? null : rule.optJSONArray("outbound");
                boolean any = false;
                if (actions != null) {
                    for (int j = 0; j < actions.length(); j++)
                        if ("any".equals(actions.optString(j))) any = true;
                }
                if (any) {
                    target = rule.optString("server");
                    break;
                }
            }
        }
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) return null;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            // Only the first server whose tag matches is examined; every path below returns.
            if (server == null || !target.equals(server.optString("tag"))) continue;
            String detour = server.optString("detour");
            // A detour that is not one of the direct outbound tags means queries would travel
            // through a proxy.
            if (!detour.isEmpty() && !direct.contains(detour)) return null;
            String address = server.optString("address");
            // Builds a URL from split fields: an IPv6 host gets brackets, port 443 is omitted and
            // any other port is appended, and the path defaults to /dns-query. A path without a
            // leading slash or a port outside 1..65535 gives null.
            if (address.isEmpty() && "https".equals(server.optString("type"))) {
                String host = server.optString("server");
                String path = server.optString("path", "/dns-query");
                int port = server.optInt("server_port", 443);
                if (!path.startsWith("/") || port < 1 || port > 65535) return null;
                address = "https://" + (host.contains(":") ? "[" + host + "]" : host)
                        + (port == 443 ? "" : ":" + port) + path;
            }
            URI uri = new URI(address);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) return null;
            JSONObject tls = server.optJSONObject("tls");
            // Rejects TLS settings that alter verification: insecure mode, custom certificates, or
            // a server_name that differs from the URL host.
            if (tls != null && (tls.optBoolean("insecure") || tls.has("certificate")
                    || tls.has("certificate_path")
                    || (!tls.optString("server_name").isEmpty()
                    && !uri.getHost().equals(tls.optString("server_name"))))) return null;
            return new JSONArray().put(uri.toASCIIString());
        }
        return null;
    }

    /**
     * Replaces any flag parameter with the given one and keeps the other raw items as encoded.
     * Keys are compared after decoding, so an encoded "flag" key is removed too. For example, a
     * query "token=a&flag=clash" with flag "sing-box" becomes "token=a&flag=sing-box".
     */
    public static String withFlag(String url, String flag) throws Exception {
        URI uri = new URI(url);
        if (!Arrays.asList("https", "http").contains(uri.getScheme())
                || uri.getHost() == null || uri.getUserInfo() != null)
            throw new IOException("Invalid subscription URL");
        StringBuilder query = new StringBuilder();
        String raw = uri.getRawQuery();
        if (raw != null) {
            for (String item : raw.split("&")) {
                if (item.isEmpty()) continue;
                if ("flag".equals(URLDecoder.decode(item.split("=", 2)[0], "UTF-8"))) continue;
                if (query.length() > 0) query.append('&');
                query.append(item);
            }
        }
        if (query.length() > 0) query.append('&');
        query.append("flag=").append(URLEncoder.encode(flag, "UTF-8"));
        // The base is everything before the first ? or #, so any fragment is dropped.
        return url.split("[?#]", 2)[0] + "?" + query;
    }

    /**
     * The size is checked after each chunk, so exactly limit bytes are accepted and anything
     * larger throws; the stream is always closed.
     */
    private static String read(InputStream input, int limit) throws Exception {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                output.write(buffer, 0, n);
                if (output.size() > limit) throw new IOException("Bootstrap profile too large");
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Fetches over a direct connection that ignores any system proxy, with 10-second timeouts and
     * a 4 MiB body limit. A non-200 response or any failure leaves the unknown (null) candidate.
     * The network work runs outside the class lock.
     */
    public static void stage(File profile, String url) {
        Candidate candidate = new Candidate(null);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(withFlag(url, "sing-box"))
                    .openConnection(Proxy.NO_PROXY);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "v2khd/Android");
            if (conn.getResponseCode() == 200)
                candidate = new Candidate(resolvers(new JSONObject(
                        read(conn.getInputStream(), 4 * 1024 * 1024))));
        } catch (Exception ignored) {
            Log.w("NodeBootstrap", "Companion DNS metadata unavailable; original subscription retained");
        } finally {
            if (conn != null) conn.disconnect();
        }
        // The candidate is stored even on failure, so it replaces any older candidate for the same
        // path.
        synchronized (NodeBootstrap.class) {
            staged.put(profile.getAbsolutePath(), candidate);
        }
    }

    /**
     * Must follow stage for the same absolute path. Removing the entry means each staged candidate
     * binds at most once, and nothing is bound if nothing was staged.
     */
    public static synchronized void bind(Object overrider, File directory) {
        Candidate candidate = staged.remove(directory.getAbsolutePath());
        if (candidate != null) bound.put(overrider, new Binding(directory, candidate));
    }

    public static synchronized void complete(Object overrider, String error) {
        Binding binding = bound.remove(overrider);
        // The binding is removed first, so a second complete for the same overrider does nothing.
        if (binding == null || error != null || binding.candidate.resolvers == null) return;
        File temp = null;
        try {
            File file = new File(binding.profile, FILE);
            if (binding.candidate.resolvers.length() == 0) {
                file.delete();
                return;
            }
            // The hash ties the resolvers to the current config.yaml. If that file is missing,
            // digest throws and the exception is only logged.
            JSONObject content = new JSONObject()
                    .put("version", 1)
                    .put("configSha256", digest(new File(binding.profile, "config.yaml")))
                    .put("resolvers", binding.candidate.resolvers);
            // The temp file is created in the profile directory and limited to owner read/write,
            // and the finished file is moved into place with renameTo.
            temp = File.createTempFile("node-bootstrap-", ".tmp", binding.profile);
            temp.setReadable(false, false);
            temp.setReadable(true, true);
            temp.setWritable(false, false);
            temp.setWritable(true, true);
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(content.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(file)) throw new IOException("Bootstrap metadata replace failed");
        } catch (Exception ignored) {
            Log.w("NodeBootstrap", "Unable to save paired DNS metadata");
        } finally {
            // After a successful rename the temp path no longer exists; on failure this removes
            // the leftover.
            if (temp != null) temp.delete();
        }
    }

    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) digest.update(buffer, 0, n);
        }
        StringBuilder output = new StringBuilder();
        for (byte value : digest.digest())
            output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    /**
     * Returns null when the file is absent, the version is not 1, config.yaml changed since
     * writing, the count is outside 1..8, or any entry is not an https URL with a host and without
     * user info or fragment. Malformed JSON or a file over 64 KiB throws.
     */
    private static JSONArray paired(File directory) throws Exception {
        File file = new File(directory, FILE);
        if (!file.isFile()) return null;
        JSONObject root = new JSONObject(read(new FileInputStream(file), 64 * 1024));
        if (root.optInt("version") != 1 || !digest(new File(directory, "config.yaml"))
                .equals(root.optString("configSha256"))) return null;
        JSONArray resolvers = root.getJSONArray("resolvers");
        if (resolvers.length() == 0 || resolvers.length() > 8) return null;
        for (int i = 0; i < resolvers.length(); i++) {
            URI uri = new URI(resolvers.getString(i));
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getFragment() != null) return null;
        }
        return resolvers;
    }

    /**
     * True when the dns section already has its own non-empty resolver list, which override never
     * overwrites.
     */
    private static boolean custom(JSONObject dns) {
        if (dns == null) return false;
        JSONArray resolvers = dns.optJSONArray(KEY);
        return resolvers != null && resolvers.length() > 0;
    }

    /**
     * First undoes the previous insertion, then reapplies bootstrap unless it is null or empty,
     * the current or cached config sets its own resolvers, or either sets dns.enable to false.
     */
    public static synchronized String override(String current, String cached, JSONArray bootstrap)
            throws Exception {
        JSONObject config = new JSONObject(current);
        JSONObject dns = config.optJSONObject("dns");
        JSONObject cachedDns = new JSONObject(cached).optJSONObject("dns");
        // The values are compared as JSON text. If the value was changed since insertion, it is
        // left untouched.
        if (applied != null && dns != null && applied.toString().equals(
                String.valueOf(dns.opt(KEY)))) {
            if (hadResolvers) dns.put(KEY, previousResolvers);
            else dns.remove(KEY);
            // Removes a dns object that override created itself and that is now empty.
            if (!hadDns && dns.length() == 0) {
                config.remove("dns");
                dns = null;
            }
        }
        // Cleared before the decision, so a skipped application is never undone later.
        applied = null;
        if (bootstrap == null || bootstrap.length() == 0 || custom(dns) || custom(cachedDns)
                || (dns != null && Boolean.FALSE.equals(dns.opt("enable")))
                || (cachedDns != null && Boolean.FALSE.equals(cachedDns.opt("enable"))))
            return config.toString();
        // Records the prior state so that the next call can restore it exactly.
        hadDns = dns != null;
        if (dns == null) {
            dns = new JSONObject();
            config.put("dns", dns);
        }
        hadResolvers = dns.has(KEY);
        previousResolvers = dns.opt(KEY);
        dns.put(KEY, bootstrap);
        applied = bootstrap;
        return config.toString();
    }

    /**
     * A failure in paired counts as no bootstrap, so override still removes an earlier insertion.
     * The override JSON is read and written through reflective nativeReadOverride and
     * nativeWriteOverride calls, with 1 for the current slot and 0 for the cached one.
     */
    public static synchronized void prepare(Object target, String directory) {
        JSONArray bootstrap = null;
        try {
            bootstrap = paired(new File(directory));
        } catch (Exception ignored) {
        }
        try {
            Class<?> type = target.getClass();
            String current = (String) type.getMethod("nativeReadOverride", int.class).invoke(target, 1);
            String cached = (String) type.getMethod("nativeReadOverride", int.class).invoke(target, 0);
            String updated = override(current, cached, bootstrap);
            // Compares against the re-serialized current JSON, so formatting differences alone
            // never trigger a write.
            if (!new JSONObject(current).toString().equals(updated))
                type.getMethod("nativeWriteOverride", int.class, String.class)
                        .invoke(target, 1, updated);
        } catch (Exception ignored) {
            Log.w("NodeBootstrap", "DNS metadata ignored; existing overrides retained");
        }
    }
}
