// Stands in for the R class that an Android build generates for androidx.customview's pooling
// container resources (the Maven build merges only the library's classes): two view tag keys.
package androidx.customview.poolingcontainer;

public final class R {
    public static final class id {
        public static int is_pooling_container_tag = 0x7f7d0000;
        public static int pooling_container_listener_holder_tag = 0x7f7d0001;
    }
}
