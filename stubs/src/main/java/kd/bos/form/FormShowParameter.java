// Stand-in of the platform: what form to open, how, and with which parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    /** The open style; only the show type is kept. */
    public static class OpenStyle {
        private ShowType showType;

        public ShowType getShowType() { return showType; }
        public void setShowType(ShowType showType) { this.showType = showType; }
    }

    private String formId;
    private final Map<String, Object> customParams = new HashMap<>();
    private final OpenStyle openStyle = new OpenStyle();

    /** From a map: "formId" names the form, the other entries become custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        params.forEach((k, v) -> {
            if ("formId".equals(k)) p.setFormId((String) v); else p.setCustomParam(k, v);
        });
        return p;
    }

    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public Object getCustomParam(String key) { return customParams.get(key); }
    public void setCustomParam(String key, Object value) { customParams.put(key, value); }
    public OpenStyle getOpenStyle() { return openStyle; }
}
