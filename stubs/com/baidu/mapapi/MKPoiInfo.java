// Stand-in for the Baidu map SDK (com.baidu.mapapi): one place found by a place search.
// The app never makes that search, so it reads nothing from it.
package com.baidu.mapapi;

public class MKPoiInfo {
}
