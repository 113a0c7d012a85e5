/*
 * Describes one UI node by window, package, class, text and view id, plus state flags, and decides
 * whether two nodes are the same target. compareTo needs package, class and window to agree, then
 * either text or view id. Text compares case-sensitively, view id ignoring case, and two nulls
 * count as equal. It returns only 0 or -1, never a positive value, so it works as a match test,
 * not a sort order.
 */
package com.elmetor.accessibility.script;

public class NodeInfo implements Comparable<NodeInfo>
{
    /**
     * Compared with == in compareTo, so nodes from different windows never match.
     */
    public int windowId;
    public String viewIdResName;
    public String packageName;
    public String className;
    public String text;
    /**
     * These state flags take no part in compareTo; nodes that differ only here still match.
     */
    public boolean enabled;
    public boolean focusable;
    public boolean focused;
    public boolean checkable;
    public boolean checked;
    public boolean clickable;
    public boolean longClickable;
    public boolean selected;
    public boolean scrollable;
    public boolean password;
    public String textSeperator;
    /**
     * Both this and textSeperator are stored only; compareTo matches text literally and uses
     * neither.
     */
    public String regularExpression;

    // Returns 0 when package, class and window match along with either the text or the view id; -1 otherwise.
    @Override
    public int compareTo(NodeInfo other)
    {
        // Stays -1 when other is null.
        int result = -1;
        if (other != null)
        {
            boolean samePackage = false;
            boolean sameClass = false;
            boolean sameWindow = false;
            boolean sameText = false;
            boolean sameViewId = false;
            // Null checks come first because calling equals on a null field would throw; null
            // against non-null counts as different.
            samePackage = ((this.packageName == null && other.packageName == null) || (this.packageName != null && other.packageName != null && this.packageName.equals(other.packageName)));
            sameClass = ((this.className == null && other.className == null) || (this.className != null && other.className != null && this.className.equals(other.className)));
            sameWindow = (this.windowId == other.windowId);
            sameText = ((this.text == null && other.text == null) || (this.text != null && other.text != null && this.text.equals(other.text)));
            // Example: view ids Btn_OK and btn_ok match here, while texts OK and Ok would not.
            sameViewId = ((this.viewIdResName == null && other.viewIdResName == null) || (this.viewIdResName != null && other.viewIdResName != null && this.viewIdResName.equalsIgnoreCase(other.viewIdResName)));
            // Text route first. Example: same package, class and window, texts OK and Ok, view ids
            // both ok: this gives -1, and the fallback below then gives 0.
            result = !samePackage || !sameClass || !sameWindow || !sameText ? -1 : 0;
            if (result != 0)
            {
                // Fallback lets a matching view id stand in for differing text; the shared
                // package, class and window are still required.
                result = (!samePackage || !sameClass || !sameWindow || !sameViewId) ? -1 : 0;
            }
        }
        return result;
    }

    /**
     * Leaves strings null and flags false, so two freshly built nodes compare as 0.
     */
    public NodeInfo()
    {

    }

    public int getWindowId()
    {
        return windowId;
    }

    public void setWindowId(int windowId)
    {
        this.windowId = windowId;
    }

    public String getViewIdResName()
    {
        return viewIdResName;
    }

    public void setViewIdResName(String viewIdResName)
    {
        this.viewIdResName = viewIdResName;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Boolean getters use a get prefix rather than is.
     */
    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean getCheckable()
    {
        return checkable;
    }

    public void setCheckable(boolean checkable)
    {
        this.checkable = checkable;
    }

    public boolean getChecked()
    {
        return checked;
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public boolean getFocusable()
    {
        return focusable;
    }

    public void setFocusable(boolean focusable)
    {
        this.focusable = focusable;
    }

    public boolean getFocused()
    {
        return focused;
    }

    public void setFocused(boolean focused)
    {
        this.focused = focused;
    }

    public boolean getSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean getScrollable()
    {
        return scrollable;
    }

    public void setScrollable(boolean scrollable)
    {
        this.scrollable = scrollable;
    }

    public boolean getClickable()
    {
        return clickable;
    }

    public void setClickable(boolean clickable)
    {
        this.clickable = clickable;
    }

    public boolean getLongClickable()
    {
        return longClickable;
    }

    public void setLongClickable(boolean longClickable)
    {
        this.longClickable = longClickable;
    }

    public boolean getPassword()
    {
        return password;
    }

    public void setPassword(boolean password)
    {
        this.password = password;
    }

    public String getRegularExpression()
    {
        return regularExpression;
    }

    public void setRegularExpression(String regularExpression)
    {
        this.regularExpression = regularExpression;
    }

    /**
     * Lists only the identity fields that compareTo uses; state flags, textSeperator and
     * regularExpression are left out.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("NodeInfo{");
        builder.append("windowId=").append(windowId);
        builder.append(",text=").append(text);
        builder.append(",viewIdResName").append(viewIdResName);
        builder.append(",packageName=").append(packageName);
        builder.append(",className=").append(className);
        builder.append("}");

        return builder.toString();
    }
}
