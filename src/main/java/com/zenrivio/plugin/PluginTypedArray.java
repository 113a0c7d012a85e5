package com.zenrivio.plugin;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Wraps the TypedArray of a view's or preference's attributes so that texts given as string
 * resources (@string/...) are looked up through the array's Resources, where the plugin resources
 * apply their overrides; every other value comes from the wrapped array unchanged.
 */
public final class PluginTypedArray extends TypedArray {
    private final TypedArray array;

    private PluginTypedArray(TypedArray array) {
        super(array.getResources());
        this.array = array;
        shareState(array);
    }

    /**
     * The platform's hidden lookups that drawables and colour lists call on the array (such as
     * getComplexColor, which vector drawables use) read its fields directly: the wrapper shares
     * the wrapped array's fields, so they find its data.
     */
    private void shareState(TypedArray from) {
        for (Field field : TypedArray.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(this, field.get(from));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // a field the platform keeps from reflection stays the wrapper's own
            }
        }
    }

    /**
     * Returns the wrapper of the array (the array itself when it is null or already wrapped).
     */
    public static TypedArray wrap(TypedArray array) {
        return (array == null || array instanceof PluginTypedArray) ? array : new PluginTypedArray(array);
    }

    private int stringId(int index) {
        TypedValue value = array.peekValue(index);
        return (value != null && value.type == TypedValue.TYPE_STRING && value.resourceId != 0) ? value.resourceId : 0;
    }

    @Override
    public CharSequence getText(int index) {
        int id = stringId(index);
        return id != 0 ? array.getResources().getText(id) : array.getText(index);
    }

    @Override
    public String getString(int index) {
        CharSequence text = getText(index);
        return text != null ? text.toString() : null;
    }

    @Override
    public CharSequence[] getTextArray(int index) {
        return array.getTextArray(index);
    }

    @Override
    public int length() {
        return array.length();
    }

    @Override
    public int getIndexCount() {
        return array.getIndexCount();
    }

    @Override
    public int getIndex(int at) {
        return array.getIndex(at);
    }

    @Override
    public Resources getResources() {
        return array.getResources();
    }

    @Override
    public String getNonResourceString(int index) {
        return array.getNonResourceString(index);
    }

    @Override
    public boolean getBoolean(int index, boolean defValue) {
        return array.getBoolean(index, defValue);
    }

    @Override
    public int getInt(int index, int defValue) {
        return array.getInt(index, defValue);
    }

    @Override
    public float getFloat(int index, float defValue) {
        return array.getFloat(index, defValue);
    }

    @Override
    public int getColor(int index, int defValue) {
        return array.getColor(index, defValue);
    }

    @Override
    public ColorStateList getColorStateList(int index) {
        return array.getColorStateList(index);
    }

    @Override
    public int getInteger(int index, int defValue) {
        return array.getInteger(index, defValue);
    }

    @Override
    public float getDimension(int index, float defValue) {
        return array.getDimension(index, defValue);
    }

    @Override
    public int getDimensionPixelOffset(int index, int defValue) {
        return array.getDimensionPixelOffset(index, defValue);
    }

    @Override
    public int getDimensionPixelSize(int index, int defValue) {
        return array.getDimensionPixelSize(index, defValue);
    }

    @Override
    public int getLayoutDimension(int index, String name) {
        return array.getLayoutDimension(index, name);
    }

    @Override
    public int getLayoutDimension(int index, int defValue) {
        return array.getLayoutDimension(index, defValue);
    }

    @Override
    public float getFraction(int index, int base, int pbase, float defValue) {
        return array.getFraction(index, base, pbase, defValue);
    }

    @Override
    public int getResourceId(int index, int defValue) {
        return array.getResourceId(index, defValue);
    }

    @Override
    public Drawable getDrawable(int index) {
        return array.getDrawable(index);
    }

    @Override
    public boolean getValue(int index, TypedValue outValue) {
        return array.getValue(index, outValue);
    }

    @Override
    public int getType(int index) {
        return array.getType(index);
    }

    @Override
    public boolean hasValue(int index) {
        return array.hasValue(index);
    }

    @Override
    public boolean hasValueOrEmpty(int index) {
        return array.hasValueOrEmpty(index);
    }

    @Override
    public TypedValue peekValue(int index) {
        return array.peekValue(index);
    }

    @Override
    public String getPositionDescription() {
        return array.getPositionDescription();
    }

    @Override
    public int getChangingConfigurations() {
        return array.getChangingConfigurations();
    }

    @Override
    public void recycle() {
        array.recycle();
    }

    @Override
    public void close() {
        array.close();
    }

    /**
     * The platform's hidden theme-attribute lookup that ColorStateList and drawables call on the
     * array they inflate with: answered by the wrapped array, which holds the data.
     */
    public int[] extractThemeAttrs() {
        try {
            return (int[]) TypedArray.class.getMethod("extractThemeAttrs").invoke(array);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return array.toString();
    }
}
