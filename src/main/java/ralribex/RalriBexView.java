/*
 * The main window: the batch converter, the SQLite version switcher and the text replacer as
 * tabs, over a status bar with a message label and a progress bar. The status bar follows the
 * application's TaskMonitor, that is the task running in the foreground: its messages go to the
 * log of the panel on screen when that panel keeps one (actualizaMsg), else to the label, and its
 * progress moves the bar.
 */
package ralribex;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

public class RalriBexView extends FrameView {

    public RalriBexView(SingleFrameApplication app) {
        super(app);
        initComponents();
        setComponent(mainPanel);
        setStatusBar(statusPanel);

        getContext().getTaskMonitor().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("message".equals(propertyName)) {
                    muestraMsg((String) evt.getNewValue());
                } else if ("progress".equals(propertyName)) {
                    progressBar.setValue((Integer) evt.getNewValue());
                }
            }
        });
    }

    /**
     * Appends the message to the log of the tab on screen, if it is one of the two panels that
     * keep a log; any other tab leaves it in the status bar.
     */
    private void muestraMsg(String mensaje) {
        Component c = jTabbedPane1.getSelectedComponent();
        if (c == jPanelBatchConvertor) {
            jPanelBatchConvertor.actualizaMsg(mensaje);
        } else if (c == jPanelSqlite) {
            jPanelSqlite.actualizaMsg(mensaje);
        } else {
            statusMessageLabel.setText(mensaje);
        }
    }

    private void initComponents() {

        mainPanel = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanelBatchConvertor = new JPanelBatchConvertor();
        jPanelSqlite = new JPanelSqlite();
        jPanelDemapper = new JPanelDemapper();
        statusPanel = new JPanel();
        statusMessageLabel = new JLabel();
        progressBar = new JProgressBar();

        mainPanel.setName("mainPanel"); // NOI18N

        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        ResourceMap resourceMap = getResourceMap();
        jPanelBatchConvertor.setName("jPanelBatchConvertor"); // NOI18N
        jTabbedPane1.addTab(resourceMap.getString("jPanelBatchConvertor.TabConstraints.tabTitle"), jPanelBatchConvertor); // NOI18N

        jPanelSqlite.setName("jPanelSqlite"); // NOI18N
        jTabbedPane1.addTab(resourceMap.getString("jPanelSqlite.TabConstraints.tabTitle"), jPanelSqlite); // NOI18N

        jPanelDemapper.setName("jPanelDemapper"); // NOI18N
        jTabbedPane1.addTab(resourceMap.getString("jPanelDemapper.TabConstraints.tabTitle"), jPanelDemapper); // NOI18N

        GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
        mainPanel.setLayout(mainPanelLayout);
        mainPanelLayout.setHorizontalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        mainPanelLayout.setVerticalGroup(
            mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTabbedPane1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        statusPanel.setName("statusPanel"); // NOI18N

        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        GroupLayout statusPanelLayout = new GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(statusPanelLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(statusMessageLabel)
                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );
    }

    // Variables declaration
    private JPanel mainPanel;
    private JTabbedPane jTabbedPane1;
    private JPanelBatchConvertor jPanelBatchConvertor;
    private JPanelSqlite jPanelSqlite;
    private JPanelDemapper jPanelDemapper;
    private JPanel statusPanel;
    private JLabel statusMessageLabel;
    private JProgressBar progressBar;
    // End of variables declaration
}
