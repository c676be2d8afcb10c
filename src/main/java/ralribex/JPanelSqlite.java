/*
 * Provides a panel that switches the two bytes at offset 18 between 1,1 and 2,2 in every file
 * accepted by FileUtils.MyFilterMapDB under a chosen directory. The user picks or types the
 * directory and chooses the direction with two radio buttons. Pressing the batch button runs
 * creaOruxMapsBatch, which collects the files recursively and returns a CreaOruxMapTaskBatch for
 * the framework to run. The task edits each file in place, reports through setMessage and counts
 * the files changed, and succeeded re-enables the button that creaOruxMapsBatch disabled.
 */
package ralribex;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ActionMap;
import javax.swing.GroupLayout;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

import ralribex.utilidades.FileUtils;

public class JPanelSqlite extends javax.swing.JPanel {

    /**
     * initComponents must run first to create the widgets; initComponents2 then fills the
     * resourceMap field, which creaOruxMapsBatch and the task read, since initComponents only uses
     * a local map.
     */
    public JPanelSqlite() {
        initComponents();
        initComponents2();
    }

    private void initComponents2() {
        this.resourceMap = Application.getInstance(RalriBexApp.class).getContext().getResourceMap(JPanelSqlite.class);
    }

    /**
     * Appends to the shared builder, then replaces the whole text area with it, so messages
     * accumulate until creaOruxMapsBatch starts a new builder.
     */
    public void actualizaMsg(String mensaje) {
        mensajeTextArea.append(mensaje);
        jTextArea1.setText(mensajeTextArea.toString());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        jPanel3 = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jToggleButtonBuscaDirCal = new javax.swing.JToggleButton();
        jTextFieldDestOrigenCal = new javax.swing.JTextField();
        jToggleButtonBatchConv = new javax.swing.JToggleButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel9 = new javax.swing.JLabel();
        jRadioButton1 = new javax.swing.JRadioButton();
        jRadioButton2 = new javax.swing.JRadioButton();

        setName("Form"); // NOI18N
        setPreferredSize(new java.awt.Dimension(930, 550));

        jPanel3.setName("jPanel3"); // NOI18N

        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(ralribex.RalriBexApp.class).getContext().getResourceMap(JPanelSqlite.class);
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jToggleButtonBuscaDirCal.setText(resourceMap.getString("jToggleButtonBuscaDirCal.text")); // NOI18N
        jToggleButtonBuscaDirCal.setName("jToggleButtonBuscaDirCal"); // NOI18N
        jToggleButtonBuscaDirCal.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonBuscaDirCalActionPerformed(evt);
            }
        });

        jTextFieldDestOrigenCal.setName("jTextFieldDestOrigenCal"); // NOI18N

        ActionMap actionMap = org.jdesktop.application.Application.getInstance(ralribex.RalriBexApp.class).getContext().getActionMap(JPanelSqlite.class, this);
        // The batch button is bound to the creaOruxMapsBatch action, and the setText call after
        // setAction overrides the text the action supplied.
        jToggleButtonBatchConv.setAction(actionMap.get("creaOruxMapsBatch")); // NOI18N
        jToggleButtonBatchConv.setText(resourceMap.getString("jToggleButtonBatchConv.text")); // NOI18N
        jToggleButtonBatchConv.setName("jToggleButtonBatchConv"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        jLabel9.setIcon(resourceMap.getIcon("jLabel9.icon")); // NOI18N
        jLabel9.setText(resourceMap.getString("jLabel9.text")); // NOI18N
        jLabel9.setName("jLabel9"); // NOI18N

        // Both radio buttons share buttonGroup1, so exactly one is selected; jRadioButton1 starts
        // selected, which makes the 1,1 to 2,2 direction the default.
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText(resourceMap.getString("jRadioButton1.text")); // NOI18N
        jRadioButton1.setName("jRadioButton1"); // NOI18N

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText(resourceMap.getString("jRadioButton2.text")); // NOI18N
        jRadioButton2.setName("jRadioButton2"); // NOI18N

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel9)
                .addContainerGap(338, Short.MAX_VALUE))
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jToggleButtonBuscaDirCal)
                .addGap(18, 18, 18)
                .addComponent(jTextFieldDestOrigenCal, GroupLayout.DEFAULT_SIZE, 667, Short.MAX_VALUE)
                .addContainerGap())
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(338, 338, 338)
                .addComponent(jToggleButtonBatchConv, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(443, Short.MAX_VALUE))
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 930, Short.MAX_VALUE)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(293, 293, 293)
                .addComponent(jRadioButton1)
                .addGap(18, 18, 18)
                .addComponent(jRadioButton2)
                .addContainerGap(395, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel9)
                .addGap(50, 50, 50)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(jToggleButtonBuscaDirCal)
                    .addComponent(jTextFieldDestOrigenCal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(39, 39, 39)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButton1)
                    .addComponent(jRadioButton2))
                .addGap(69, 69, 69)
                .addComponent(jToggleButtonBatchConv)
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 234, Short.MAX_VALUE))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>                        

    /**
     * The chooser opens at the last chosen directory; a null result is ignored, otherwise the
     * choice is remembered both as the next starting point and in the text field.
     */
    private void jToggleButtonBuscaDirCalActionPerformed(ActionEvent evt) {                                                         
        File f = FileUtils.seleccionaDirectorio(this, dirActualFinal.getAbsolutePath());
        if (f != null) {
            dirOrigenCal = f;
            this.dirActualFinal = f;
            jTextFieldDestOrigenCal.setText(f.toString());
        }
    }

    private void displayMsg(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Reads the text field rather than dirOrigenCal, so a typed path counts as well. Anything that
     * is not an existing directory gets a warning and no task. Otherwise the button is disabled
     * until succeeded runs, which keeps a second batch from starting.
     */
    @Action
    public Task creaOruxMapsBatch() {

        String ori = jTextFieldDestOrigenCal.getText();
        if (ori == null || !new File(ori).isDirectory()) {
            displayMsg(resourceMap.getString("dir_origen_vacio"));
            return null;
        }
        dirOrigenCal = new File(ori);

        File[] files = new File[0];
        // Passing a zero-length array makes toArray allocate one of the list's size, so files ends
        // up holding every path found.
        files = buscaFicherosRecursivo(new ArrayList<File>(), dirOrigenCal).toArray(files);
        // A fresh builder starts each batch, so earlier messages are dropped from the text area.
        mensajeTextArea = new StringBuilder();
        mensajeTextArea.append(resourceMap.getString("fich_enc") + files.length);
        jTextArea1.setText(mensajeTextArea.toString());
        jToggleButtonBatchConv.setEnabled(false);
        return new CreaOruxMapTaskBatch(Application.getInstance(RalriBexApp.class), files);
    }

    /**
     * Adds the directory's own accepted files before descending into its subdirectories, depth
     * first, and returns the same list it was given. The parameter hides the field of the same
     * name, and a null from listFiles is skipped.
     */
    private ArrayList<File> buscaFicherosRecursivo(ArrayList<File> files, File dirOrigenCal) {
        if (dirOrigenCal.isDirectory()) {
            File[] res = dirOrigenCal.listFiles(new FileUtils.MyFilterMapDB());
            if (res != null) {
                for (File f : res) {
                    files.add(f);
                }
            }
            res = dirOrigenCal.listFiles(new FileUtils.MyFilterDir());
            if (res != null) {
                for (File f : res) {
                    buscaFicherosRecursivo(files, f);
                }
            }
        }
        return files;
    }

    private class CreaOruxMapTaskBatch extends Task<Object, Void> {

        /**
         * Snapshot of the files found by creaOruxMapsBatch before the task started; later
         * directory changes do not affect it.
         */
        private File[] fichCalibracion;
        public boolean para = false;

        CreaOruxMapTaskBatch(Application app, File[] fichCalibracion) {
            super(app);
            this.fichCalibracion = fichCalibracion;
        }

        @Override
        protected Object doInBackground() {
            // Counts only files actually rewritten; skipped and failed files are not included.
            int cont = 0;
            for (File f : fichCalibracion) {
                try {
                    // Opening in "rw" mode fails for a file that cannot be written, which lands in
                    // the catch below and is reported as a failure.
                    RandomAccessFile ra = new RandomAccessFile(f, "rw");
                    // the two bytes at offset 18 mark the format version (0101 or 0202)
                    ra.seek(18);

                    // read returns -1 at end of file, so a 19-byte file gives a real byte and -1
                    // and falls through to the failure message.
                    int i = ra.read();
                    int ii = ra.read();

                    // The radio selection is read for each file, so changing it in mid-batch
                    // changes the direction for the remaining files. A file already in the chosen
                    // state is left alone with no message and no count.
                    if (i == 1 && ii == 1) {
                        if (jRadioButton1.isSelected()) {
                            // Reading advanced the pointer to offset 20, so it is moved back to 18
                            // before the two bytes are overwritten.
                            ra.seek(18);
                            ra.writeByte(2);
                            ra.writeByte(2);

                            setMessage("\nOK----> 0101 to 0202 |-->" + f.getAbsolutePath());
                            cont++;
                        }
                    } else if (i == 2 && ii == 2) {
                        if (jRadioButton2.isSelected()) {
                            ra.seek(18);
                            ra.writeByte(1);
                            ra.writeByte(1);
                            setMessage("\nOK----> 0202 to 0101 |-->" + f.getAbsolutePath());
                            cont++;
                        }
                    } else {
                        // Any byte pair other than 1,1 or 2,2 is reported as a failure, whichever
                        // radio button is selected.
                        setMessage("\n" + resourceMap.getString("fich_fallo") + f.getAbsolutePath() + " " + "!!!");
                    }

                    ra.close();
                } catch (Exception ex) {
                    // A null exception message is replaced with an empty string so the report does
                    // not show "null".
                    String s = ex.getMessage();
                    if (s == null) {
                        s = "";
                    }
                    setMessage("\n" + resourceMap.getString("fich_fallo") + f.getAbsolutePath() + " " + s + "!!!");
                    Logger.getLogger(JPanelSqlite.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // The final message carries the number of files actually changed.
            setMessage("\n" + resourceMap.getString("msg_fin") + cont);
            return null;
        }

        /**
         * The framework calls this on the event thread once doInBackground returns normally,
         * re-enabling the button that creaOruxMapsBatch disabled.
         */
        @Override
        protected void succeeded(Object result) {
            jToggleButtonBatchConv.setEnabled(true);
        }
    }
    /**
     * Shared message buffer written by actualizaMsg and replaced at the start of each batch.
     */
    private StringBuilder mensajeTextArea = new StringBuilder();
    /**
     * Starting directory for the chooser, updated on every selection.
     */
    private File dirActualFinal = new File("");
    /**
     * Set both by the chooser and by creaOruxMapsBatch; whichever ran last holds the value.
     */
    private File dirOrigenCal;
    private ResourceMap resourceMap;
    // Variables declaration
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JRadioButton jRadioButton1;
    private javax.swing.JRadioButton jRadioButton2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextFieldDestOrigenCal;
    private javax.swing.JToggleButton jToggleButtonBatchConv;
    private javax.swing.JToggleButton jToggleButtonBuscaDirCal;
    // End of variables declaration                   
    
    
}
