package com.android.objects;

import java.util.List;

/** Backend answer with the verse categories of one parent. */
public class ShayariCategoryDataList {
    public int statuscode;
    public List<ShayariCategoryData> shayariCategoryDatas;
}
