// Stand-in of the platform: a headless form view; it keeps the forms it was asked to show and its controls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.Toolbar;

public class IFormView {
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();

    /** The control of that key; a headless view has toolbars only, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) { return (T) controls.computeIfAbsent(key, k -> new Toolbar()); }

    public void showForm(FormShowParameter parameter) { shown.add(parameter); }

    /** The forms shown, in order. */
    public List<FormShowParameter> getShownForms() { return shown; }
}
