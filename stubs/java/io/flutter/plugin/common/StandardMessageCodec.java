// Stand-in for Flutter's StandardMessageCodec: only its INSTANCE is used; values pass through undecoded here.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
