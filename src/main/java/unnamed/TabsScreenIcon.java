/*
 * Holds a tab screen's icon state: three observed properties (drawable resource name, tinting,
 * image URI) drive an image load and the drawable shown. loadImage hands the name and URI to an
 * ImageLoader once per dirty cycle. updateDrawable turns sourceDrawable plus the current tinting
 * into drawable, and calls onChange only when that reference changes. PROPERTIES holds reflective
 * metadata in the order 0 name, 1 tinting, 2 URI, matching the getter lookups.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.ReflectionFactory;
import kotlin.reflect.KProperty;

public final class TabsScreenIcon {
    public final IconContext context;
    public final ImageLoader imageLoader;
    public Drawable drawable;
    public Drawable sourceDrawable;
    public boolean dirty;
    public IconTinting tinting;
    public final Function0 onChange;
    public final IconProperty drawableResourceNameProperty;
    public final IconProperty tintingProperty;
    public final IconProperty imageUriProperty;

    public static final KProperty[] PROPERTIES;

    static {
        MutablePropertyReference1Impl drawableResourceNameRef = new MutablePropertyReference1Impl(TabsScreenIcon.class, "drawableResourceName", "getDrawableResourceName()Ljava/lang/String;", 0);
        ReflectionFactory factory = ReflectionAccess.provider;
        PROPERTIES = new KProperty[]{factory.mutableProperty1((drawableResourceNameRef)), PropertyRefs.create(TabsScreenIcon.class, "tinting", "getTinting()Lcom/swmansion/rnscreens/gamma/tabs/screen/TabsScreenIconTinting;", 0, factory), PropertyRefs.create(TabsScreenIcon.class, "imageUri", "getImageUri()Ljava/lang/String;", 0, factory)};
    }

    public TabsScreenIcon(IconContext context, Function0 onChange) {
        this.context = context;
        this.onChange = onChange;
        this.drawableResourceNameProperty = new IconProperty(this, 0);
        this.tintingProperty = new IconProperty(this);
        this.imageUriProperty = new IconProperty(this, 2);
        this.imageLoader = new ImageLoader();
        this.tinting = IconTinting.DEFAULT;
    }

    public final void loadImage() {
        String drawableResourceName;
        String imageUri;

        // Loads run only after dirty has been set to true, and the flag is cleared before the load
        // starts, so a second call made before the callback arrives does not start a duplicate
        // load.
        if (!this.dirty) {
            return;
        }
        this.dirty = false;

        drawableResourceName = (String)this.drawableResourceNameProperty.value;

        KProperty imageUriMeta = PROPERTIES[2];
        IconProperty imageUriProperty = this.imageUriProperty;
        // The getClass calls only force a NullPointerException on a null property or metadata
        // entry; the value itself is read straight from the field, as getTinting also does.
        imageUriProperty.getClass();

        imageUriMeta.getClass();
        imageUri = (String)imageUriProperty.value;

        IndexedCallback callback = new IndexedCallback(18, this);
        this.imageLoader.load(this.context, drawableResourceName, imageUri, callback);
    }

    public final void updateDrawable() {
        this.tinting = this.getTinting();
        Drawable result = this.sourceDrawable;
        if (result != null) {
            // With ORIGINAL tinting a new UntintedDrawable wrapper is made on every call, so the
            // reference check below always sees a change and onChange fires each time; other
            // tintings pass sourceDrawable through unchanged.
            if (this.getTinting() == IconTinting.ORIGINAL) {
                result = new UntintedDrawable(result);
            }
        } else {
            result = null;
        }

        if (result != this.drawable) {
            this.drawable = result;
            this.onChange.invoke();
        }
    }

    public final IconTinting getTinting() {

        KProperty prop = PROPERTIES[1];
        ObservedProperty property = this.tintingProperty;
        property.getClass();

        prop.getClass();

        return (IconTinting)property.value;
    }
}
