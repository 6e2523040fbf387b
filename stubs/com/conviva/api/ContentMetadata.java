// Stand-in for Conviva's com.conviva.api.ContentMetadata (not served): the stream type the app names.
package com.conviva.api;

public class ContentMetadata {

    public enum StreamType {UNKNOWN}
}
