/*
 * Creates the application root composite with this program's text and fonts set up.
 * createApp(String) installs the CPText instance as the shared Text before delegating to
 * AppComposite. The no-argument tester variant also stores a fresh AppModel in the static field
 * and loads fonts for the display from empty Properties.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;
import com.renrilin.swt.component.AppComposite;

import java.util.Properties;

import org.eclipse.swt.widgets.Composite;

public class CPAppComposite extends AppComposite {

    private static AppModel appModel;

    public CPAppComposite(Composite parent) {
        super(parent);
    }

    public CPAppComposite(Composite parent, String id, int style) {
        super(parent, id, style);
    }

    public static AppComposite createApp(String appName) {
        Text.setInstance(CPText.getTextInstance());

        return AppComposite.createApp(appName);
    }

    /**
     * Use this for the tester application.
     */
    public static AppComposite createApp() {

        appModel = new AppModel();
        final AppComposite app = createApp("TestApp");
        
        CPFont.loadFonts(app.getDisplay(), new Properties());

        return app;
    }
}
