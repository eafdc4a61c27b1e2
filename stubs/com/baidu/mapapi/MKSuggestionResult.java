// Stand-in for the Baidu map SDK (com.baidu.mapapi): the result of a suggestion search.
// The app never makes that search, so it reads nothing from it.
package com.baidu.mapapi;

public class MKSuggestionResult {
}
