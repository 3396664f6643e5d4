package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.common.core.MediaUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaService {
	
    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    
	/**
	 * Resolves a locale string to its OSD_KEYBOARD_LAYOUT_ID. Callers must handle the exception,
	 * since an unknown locale is never mapped to a default ID.
	 */
	public Long getKeyboardLayoutID(String locale) throws Exception{
		DataObject keyboardLayoutDO = null;
		try{
			// The trailing FALSE makes the locale match case-insensitive.
			Criteria criteria= new Criteria(Column.getColumn("OSDKeyboardLayout", "LOCALE"),locale,0,Boolean.FALSE.booleanValue());
			keyboardLayoutDO = MediaUtil.getInstance().getKeyboardLayoutDO(criteria);
			if(keyboardLayoutDO == null || keyboardLayoutDO.isEmpty()) {
				throw new Exception("The provided Locale in OSDParams does not match any available Locale in OSDKeyboardLayout.");
			}
			Row row = keyboardLayoutDO.getRow("OSDKeyboardLayout");
			return Long.parseLong(row.get("OSD_KEYBOARD_LAYOUT_ID").toString());
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception occured while getting Locale ID",ex);
			// Rethrown after logging, so failures are both recorded here and seen by the caller.
			throw ex;
		}
	}
	
	/**
	 * Returns an empty string, never null, when the media has no layout row or the lookup fails.
	 */
	public String getLocaleForMedia(Long mediaID){
		String locale = "";
		DataObject peMediaToLocaleRelDO = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"),mediaID,0);
			peMediaToLocaleRelDO = MediaUtil.getInstance().getPEMediaToLocaleRelDO(criteria);
			if(peMediaToLocaleRelDO !=null && !peMediaToLocaleRelDO.isEmpty()){
				// The row is read from OSDKeyboardLayout, not the relation table, so the fetched
				// DataObject must carry the joined layout rows.
				Row row = peMediaToLocaleRelDO.getRow("OSDKeyboardLayout");
				locale = row.get("LOCALE").toString(); 
				
			}
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception occured while getting Local ID for Media",ex);
		}
		mediaLogger.log(Level.INFO, "Locale for Media : {0}", locale);
		return locale;
	}
}
