/*
 * Stand-in of the host platform's form data-chooser contract
 * (com.talrarex.util.form.datachooser.DataChooser): a form field lists its values through it.
 */
package com.talrarex.util.form.datachooser;

import java.util.List;
import java.util.Map;

public interface DataChooser {

    List<Map<String, String>> getDataChooserResult(int nStartItem, int nLimit, String sOrderProperty, String sOrder,
            Map<String, String> mCriteria, Map<String, String> mCustomKeys);

    int getDataChooserResultSize(Map<String, String> mCriteria, Map<String, String> mCustomKeys);
}
