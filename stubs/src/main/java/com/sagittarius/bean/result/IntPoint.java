// Stand-in: the series point type of an outside time-series client that no registry serves.
// UserFunction only names it in its signatures; no member of it is used, so it has none.
package com.sagittarius.bean.result;

public class IntPoint {
}
