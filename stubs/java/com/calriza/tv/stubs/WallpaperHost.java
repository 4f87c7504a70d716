package com.calriza.tv.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the wallpaper host, a name two labels under workers.dev: PUT /upload/<profile> with
 * the bearer key and a PNG body stores the image as <profile>.png in its folder and answers 201; a
 * wrong key gets 401.
 */
final class WallpaperHost {
  private final Path folder;
  private final String key;

  WallpaperHost(Path folder, String key) { this.folder = folder; this.key = key; }

  void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if (!path.matches("/upload/[a-z0-9-]+")) { Stubs.send(exchange, 404, "text/plain", "Not found"); return; }
    if (!exchange.getRequestMethod().equals("PUT")) { Stubs.send(exchange, 405, "text/plain", "PUT only"); return; }
    if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) { Stubs.send(exchange, 401, "text/plain", "Unauthorized"); return; }
    byte[] png = exchange.getRequestBody().readAllBytes();
    if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') { Stubs.send(exchange, 400, "text/plain", "PNG expected"); return; }
    Files.createDirectories(folder);
    Files.write(folder.resolve(path.substring("/upload/".length()) + ".png"), png);
    Stubs.send(exchange, 201, "application/json", "{\"ok\":true}");
  }
}
