package com.ralroro.thepariksitcentral.AdditionalStuffs;

import com.ralroro.thepariksitcentral.Utils;

/**
 * The exam time table page, shown with the uid as OfficialWebsite shows the official site.
 */
public class ExamTimeTableWebsite extends OfficialWebsite {
    /**
     * This override is the only difference from OfficialWebsite.
     */
    @Override
    String pageUrl() {
        return Utils.officialTimeTableWebsite;
    }
}
