package com.jaltanex.ember.catalog.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Menu images kept as files in {@code ember.uploads.dir} and addressed as
 * {@code ember.uploads.base-url + file name}. URLs outside that base are not ours and are left alone.
 */
@Service
public class ImageUploadService {

    private final Path dir;
    private final String baseUrl;

    public ImageUploadService(@Value("${ember.uploads.dir:uploads}") String dir,
                              @Value("${ember.uploads.base-url:/uploads/}") String baseUrl) {
        // Absolute and normalized, so fileOf can compare a resolved file's parent with it.
        this.dir = Paths.get(dir).toAbsolutePath().normalize();
        // A trailing slash is forced: "/uploads" becomes "/uploads/", so "/uploadsX/a.png" does
        // not match and the rest of the URL is the bare file name.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    /** Copies a stored image to a new file and returns the copy's URL; a foreign URL is returned as is. */
    public String copyImage(String url) {
        Path source = fileOf(url);
        if (source == null) {
            return url;
        }
        String name = source.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A fresh random name keeps only the extension: "a.jpg" gives "<uuid>.jpg"; a name without
        // a dot gets none.
        String copy = UUID.randomUUID() + (dot < 0 ? "" : name.substring(dot));
        try {
            // No replace option, so an existing target fails the copy.
            Files.copy(source, dir.resolve(copy));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not copy image " + url, e);
        }
        return baseUrl + copy;
    }

    /** Deletes a stored image; a foreign or missing one is ignored. */
    public void deleteImage(String url) {
        Path file = fileOf(url);
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete image " + url, e);
        }
    }

    // The stored file behind a URL of ours; null for any other URL or a path leaving the directory.
    private Path fileOf(String url) {
        // The base URL alone names no file.
        if (url == null || !url.startsWith(baseUrl) || url.length() == baseUrl.length()) {
            return null;
        }
        Path file = dir.resolve(url.substring(baseUrl.length())).normalize();
        // Only a file directly inside the directory: "../x" or "a/b.png" after the base is
        // refused.
        return file.getParent() != null && file.getParent().equals(dir) ? file : null;
    }
}
