// Stand-in: Umeng social share SDK. The entity (one per share service) that callbacks carry; the
// app reads nothing of it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
