package com.android.objects;

import java.util.List;

/** Backend answer with the verses of one category. */
public class ShayariDataList {
    public int statuscode;
    public List<ShayariData> shayariDatas;
}
