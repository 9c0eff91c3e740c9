/*
 * Builds a panel with a horizontally scrolling list of every EffectItem value, shown through an
 * EffectAdapter. The selection listener handed to that adapter comes from a Bundle via
 * restoreState. So restoreState has to run before createView for the list to receive it.
 */
package com.sydevo.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.io.Serializable;
import java.util.Arrays;

import top.app.moviemaker.anniversaryvideomaker.R;
import top.app.moviemaker.anniversaryvideomaker.adapter.EffectAdapter;
import top.app.moviemaker.anniversaryvideomaker.theme.EffectItem;

public class ThemePreview {

    Context context;

    Serializable listener;

    LayoutInflater inflater;

    private RecyclerView themeList;

    @SuppressLint("WrongConstant")
    public ThemePreview(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressLint("InflateParams")
    public View createView() {
        // Inflated with a null parent, so the returned view has no parent until the caller adds
        // it.
        View view = inflater.inflate(R.layout.view_preview_video_theme, null);
        themeList = (RecyclerView) view.findViewById(R.id.recycler_theme);

        setupThemeList();

        return view;
    }

    private void setupThemeList() {

        themeList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // listener stays null unless restoreState ran before createView. In that case the adapter
        // receives a null SelectionListener.
        // The value stored under "listener" must implement EffectAdapter.SelectionListener, or
        // this cast throws ClassCastException.
        themeList.setAdapter(new EffectAdapter(context, Arrays.asList(EffectItem.values()), (EffectAdapter.SelectionListener) listener));
    }

    public void restoreState(Bundle bundle) {
        // Only stores the value. A list already built by createView keeps the listener it was
        // given, so this takes effect at the next createView.
        listener = bundle.getSerializable("listener");
    }
}
