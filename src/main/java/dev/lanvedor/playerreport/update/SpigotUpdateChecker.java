package dev.lanvedor.playerreport.update;

import dev.lanvedor.playerreport.PlayerReport;
import dev.lanvedor.playerreport.util.AsyncCoordinator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Fetches the latest published version text from updates.checkUrl, which defaults to the public
 * update API for the resource id.
 */
public final class SpigotUpdateChecker {
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final PlayerReport plugin;
    private final AsyncCoordinator async;
    private final int resourceId;

    public SpigotUpdateChecker(PlayerReport plugin, AsyncCoordinator async, int resourceId) {
        this.plugin = plugin;
        this.async = async;
        this.resourceId = resourceId;
    }

    public String getResourceUrl() {
        return "https://www.spigotmc.org/resources/" + resourceId;
    }

    /**
     * The callback runs on the I/O thread and gets an empty result on any failure or a blank
     * answer.
     */
    public void fetchLatestVersionAsync(Consumer<Optional<String>> callback) {
        String url = plugin.getConfig().getString("updates.checkUrl",
                "https://api.spigotmc.org/legacy/update.php?resource=" + resourceId);
        try {
            async.supplyIo(() -> fetch(url)).whenComplete((latest, throwable) ->
                    callback.accept(throwable == null ? latest : Optional.empty()));
        } catch (Exception ex) {
            callback.accept(Optional.empty());
        }
    }

    private Optional<String> fetch(String url) {
        try {
            HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            String body = response.body() == null ? "" : response.body().trim();
            if (response.statusCode() != 200 || body.isEmpty()) return Optional.empty();
            return Optional.of(body.lines().findFirst().orElse("").trim());
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    /**
     * Compares dotted numbers part by part, so 1.10 is newer than 1.9 and 1.2 equals 1.2.0. Text
     * after the digits of a part, such as "-SNAPSHOT", is ignored.
     */
    public static boolean isNewerThan(String latest, String current) {
        if (latest == null || current == null) return false;
        String[] a = latest.trim().split("\\.");
        String[] b = current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? leadingNumber(a[i]) : 0L;
            long y = i < b.length ? leadingNumber(b[i]) : 0L;
            if (x != y) return x > y;
        }
        return false;
    }

    private static long leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? 0L : Long.parseLong(part.substring(0, end));
    }
}
