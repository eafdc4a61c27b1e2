// Stand-in for the Baidu map SDK (com.baidu.mapapi): base of everything a MapView holds on top
// of the map.
package com.baidu.mapapi;

public class Overlay {
}
