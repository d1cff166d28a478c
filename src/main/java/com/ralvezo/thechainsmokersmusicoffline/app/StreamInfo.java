package com.ralvezo.thechainsmokersmusicoffline.app;

/**
 * What a track's URL answered: the URL and its content type.
 */
final class StreamInfo {
  final String url;
  final String contentType;

  StreamInfo (String url, String contentType) {
    this.url = url;
    this.contentType = contentType;
  }
}
