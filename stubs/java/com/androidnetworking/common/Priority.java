// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves:
// the request priorities that the app passes to setPriority.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM,
    HIGH
}
