package com.zenrivio.fragment.toolkit;

/**
 * A group whose children, declared in its layout, show one below the other as a list.
 */
public class ListGroupFragment extends GroupFragment {
}
