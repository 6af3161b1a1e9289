/*
 * Holder for one share-page card; its single enum field selects which card it is.
 */
package com.lorbeto.file.manager.explorer.model;

import com.lorbeto.file.manager.explorer.AppConfig;

/**
 * A card of the share page: invite, or share to a PC.
 */
public class ShareType {
    public AppConfig.ShareType type;
}
