/*
 * Requires each subclass fragment to give a page title, load a page's data, and search by keyword.
 */
package com.selvetec.krtube.ui.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment {

    public abstract CharSequence getTitle(int position);

    public abstract void loadData(Context context, int position);

    public abstract ArrayList getSearchData(String keyword);
}
