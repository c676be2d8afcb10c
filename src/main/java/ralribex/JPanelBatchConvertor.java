/*
 * Converts a folder tree of calibrated map images into tiled maps, written either as per-level
 * folders of image tiles or as SQLite tile stores. The user picks a source and an empty
 * destination directory, and creaOruxMapsBatch collects every calibration file found recursively.
 * It hands the list to one of two background tasks, chosen by jCheckBoxSqlite. Each task turns
 * every file into a MapaOruxMaps through extraeMapCalibration2, which resolves the image path,
 * reads the calibration and calls a CalibradorMapa WGS84 calibration. The task then cuts the image
 * into 512-pixel tiles for each selected zoom level. Both tasks read the panel's widgets, the
 * resource map and projectionParams directly, and they poll a public para flag that the stop button
 * sets.
 */
package ralribex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

import ralribex.calculadora.CalibradorMapa;
import ralribex.calculadora.DatumAdmin;
import ralribex.calculadora.DatumData;
import ralribex.calculadora.MapaOruxMaps;
import ralribex.geoloc.ProjectionAdmin;
import ralribex.utilidades.FileUtils;
import ralribex.utilidades.GeoTiffReader;
import ralribex.utilidades.ImageUtils;
import ralribex.utilidades.KapReader;
import ralribex.utilidades.OkmReader;
import ralribex.utilidades.OruxMapsWriter;
import ralribex.utilidades.OziReader;
import ralribex.utilidades.SqliteManager;
import ralribex.utilidades.TfwReader;

public class JPanelBatchConvertor extends JPanel {

    /**
     * Localized strings for messages and combo placeholders; assigned in initComponents2, so it is
     * still null while initComponents runs.
     */
    private ResourceMap resourceMap;
    /**
     * Combo entries of the form "datum: region", built in the same order as datums, with index 0
     * replaced by a localized placeholder label.
     */
    private String[] datumsStrings = null;
    private String[] projectionsStrings = null;
    /**
     * Datum table from DatumAdmin; a forced datum stores the combo index directly in
     * MapaOruxMaps.datum, so combo position i stands for datums[i].
     */
    private DatumData[] datums = null;
    /**
     * Projection parameters returned by ParamManager when a projection is picked; copied into
     * proyeccionData only when the datum is forced, and null if the last lookup threw.
     */
    private String projectionParams;


    public JPanelBatchConvertor() {
        // initComponents must come first, because initComponents2 sets models on jComboBoxDatum
        // and jComboBoxProjection, which exist only after it has run.
        initComponents();
        initComponents2();
    }


    /* cargo coordenadas en las combobox */
    private void initComponents2() {
        resourceMap = Application.getInstance(ralribex.RalriBexApp.class).
                getContext().getResourceMap(JPanelBatchConvertor.class);

        /* cargo y preparo coordenadas */
        datums = DatumAdmin.dameDatums();
        // DatumAdmin may return null; a one-element array is then used so that index 0 still
        // exists for the placeholder label written below.
        if (datums != null) {
            datumsStrings = new String[datums.length];
            try {
                for (int i = 0; i < datums.length; i++) {
                    datumsStrings[i] = datums[i].datum + ": " + datums[i].region;
                }
            } catch (Exception e) {
                // An exception ends the loop, leaving every later label null.
                e.printStackTrace();
            }
        } else {
            datumsStrings = new String[1];
            datumsStrings[0] = "";
        }
        // Copies the titles instead of using PROJECTIONS_TITLE itself, so overwriting entry 0
        // below changes only this panel's list.
        projectionsStrings = new String[ProjectionAdmin.PROJECTIONS_TITLE.length];
        for (int i = 0; i < projectionsStrings.length; i++) {
            projectionsStrings[i] = ProjectionAdmin.PROJECTIONS_TITLE[i];
        }
        // Entry 0 of each list becomes a prompt, not a real choice: picking it while forcing
        // leaves datum 0 or projection 0, which extraeMapCalibration2 rejects as unsupported.
        projectionsStrings[0] = resourceMap.getString("proyeccion");
        datumsStrings[0] = resourceMap.getString("datum");
        jComboBoxDatum.setModel(new DefaultComboBoxModel(datumsStrings));
        jComboBoxProjection.setModel(new DefaultComboBoxModel(projectionsStrings));
    }

    /**
     * Appends to the running log and redisplays all of it, so the text area always mirrors
     * mensajeTextArea in full; creaOruxMapsBatch resets that log at the start of each run.
     */
    public void actualizaMsg(String mensaje) {
        mensajeTextArea.append(mensaje);
        jTextArea1.setText(mensajeTextArea.toString());
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroup1 = new ButtonGroup();
        jPanel3 = new JPanel();
        jLabel7 = new JLabel();
        jToggleButtonBuscaDirCal = new JToggleButton();
        jTextFieldDestOrigenCal = new JTextField();
        jTextFieldDestMapas = new JTextField();
        jToggleButtonBuscaDirDest = new JToggleButton();
        jLabel8 = new JLabel();
        jToggleButtonBatchConv = new JToggleButton();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jLabel9 = new JLabel();
        jButtonParar = new JButton();
        jRadioButton1 = new JRadioButton();
        jRadioButtonJpg = new JRadioButton();
        jComboBoxQuality = new JComboBox();
        jLabel1 = new JLabel();
        jComboBoxDatum = new JComboBox();
        jComboBoxProjection = new JComboBox();
        jRadioButton2 = new JRadioButton();
        jCheckBoxSqlite = new JCheckBox();
        jCheckBox1 = new JCheckBox();
        jRadioButton3 = new JRadioButton();
        jRadioButton4 = new JRadioButton();
        jRadioButton5 = new JRadioButton();
        jRadioButton6 = new JRadioButton();

        setName("Form"); // NOI18N
        setPreferredSize(new Dimension(930, 550));

        jPanel3.setName("jPanel3"); // NOI18N

        // This local shadows the field of the same name, which initComponents2 assigns only later.
        ResourceMap resourceMap = Application.getInstance(RalriBexApp.class).getContext().getResourceMap(JPanelBatchConvertor.class);
        jLabel7.setText(resourceMap.getString("jLabel7.text")); // NOI18N
        jLabel7.setName("jLabel7"); // NOI18N

        jToggleButtonBuscaDirCal.setText(resourceMap.getString("jToggleButtonBuscaDirCal.text")); // NOI18N
        jToggleButtonBuscaDirCal.setName("jToggleButtonBuscaDirCal"); // NOI18N
        jToggleButtonBuscaDirCal.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButtonBuscaDirCalActionPerformed(evt);
            }
        });

        jTextFieldDestOrigenCal.setName("jTextFieldDestOrigenCal"); // NOI18N

        jTextFieldDestMapas.setName("jTextFieldDestMapas"); // NOI18N

        jToggleButtonBuscaDirDest.setText(resourceMap.getString("jToggleButtonBuscaDirDest.text")); // NOI18N
        jToggleButtonBuscaDirDest.setName("jToggleButtonBuscaDirDest"); // NOI18N
        jToggleButtonBuscaDirDest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jToggleButtonBuscaDirDestActionPerformed(evt);
            }
        });

        jLabel8.setText(resourceMap.getString("jLabel8.text")); // NOI18N
        jLabel8.setName("jLabel8"); // NOI18N

        // Actions are looked up in the framework's action map by the names of the @Action methods
        // creaOruxMapsBatch and forzarDatum, so renaming those methods breaks these bindings.
        ActionMap actionMap = Application.getInstance(RalriBexApp.class).getContext().getActionMap(JPanelBatchConvertor.class, this);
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

        jButtonParar.setText(resourceMap.getString("jButtonParar.text")); // NOI18N
        jButtonParar.setName("jButtonParar"); // NOI18N
        jButtonParar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPararActionPerformed(evt);
            }
        });

        // Only jRadioButton1 and jRadioButtonJpg share buttonGroup1, so exactly one of the two is
        // selected at a time; jRadioButton1 starts selected.
        buttonGroup1.add(jRadioButton1);
        jRadioButton1.setSelected(true);
        jRadioButton1.setText(resourceMap.getString("jRadioButton1.text")); // NOI18N
        jRadioButton1.setName("jRadioButton1"); // NOI18N

        buttonGroup1.add(jRadioButtonJpg);
        jRadioButtonJpg.setText(resourceMap.getString("jRadioButtonJpg.text")); // NOI18N
        jRadioButtonJpg.setName("jRadioButtonJpg"); // NOI18N

        // Index i stands for 100 - 5i percent, the same mapping the tasks use to compute
        // compression quality; index 3 makes 85% the default.
        jComboBoxQuality.setModel(new DefaultComboBoxModel(new String[] { "100%", "95%", "90%", "85%", "80%", "75%", "70%", "65%", "60%", "55%", "50%" }));
        jComboBoxQuality.setSelectedIndex(3);
        jComboBoxQuality.setName("jComboBoxQuality"); // NOI18N

        jLabel1.setText(resourceMap.getString("jLabel1.text")); // NOI18N
        jLabel1.setName("jLabel1"); // NOI18N

        jComboBoxDatum.setToolTipText(resourceMap.getString("jComboBoxDatum.toolTipText")); // NOI18N
        jComboBoxDatum.setAutoscrolls(true);
        // Stays disabled until forzarDatum enables it through jRadioButton2.
        jComboBoxDatum.setEnabled(false);
        jComboBoxDatum.setName("jComboBoxDatum"); // NOI18N

        jComboBoxProjection.setToolTipText(resourceMap.getString("jComboBoxProjection.toolTipText")); // NOI18N
        jComboBoxProjection.setEnabled(false);
        jComboBoxProjection.setName("jComboBoxProjection"); // NOI18N
        jComboBoxProjection.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBoxProjectionActionPerformed(evt);
            }
        });

        // Bound to the forzarDatum action, so toggling it enables or disables both datum and
        // projection combo boxes.
        jRadioButton2.setAction(actionMap.get("forzarDatum")); // NOI18N
        jRadioButton2.setText(resourceMap.getString("jRadioButton2.text")); // NOI18N
        jRadioButton2.setName("jRadioButton2"); // NOI18N

        // Selected by default, so runs write SQLite stores unless it is cleared.
        jCheckBoxSqlite.setSelected(true);
        jCheckBoxSqlite.setText(resourceMap.getString("jCheckBoxSqlite.text")); // NOI18N
        jCheckBoxSqlite.setName("jCheckBoxSqlite"); // NOI18N

        // When checked, jRadioButton3 to jRadioButton6 decide layers 1 to 4 for every file, in
        // place of the values the calibration reader produced.
        jCheckBox1.setText(resourceMap.getString("jCheckBox1.text")); // NOI18N
        jCheckBox1.setName("jCheckBox1"); // NOI18N
        jCheckBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBox1ActionPerformed(evt);
            }
        });

        // These four belong to no button group, so any combination of extra levels can be chosen.
        jRadioButton3.setText(resourceMap.getString("jRadioButton3.text")); // NOI18N
        jRadioButton3.setEnabled(false);
        jRadioButton3.setName("jRadioButton3"); // NOI18N

        jRadioButton4.setText(resourceMap.getString("jRadioButton4.text")); // NOI18N
        jRadioButton4.setEnabled(false);
        jRadioButton4.setName("jRadioButton4"); // NOI18N

        jRadioButton5.setText(resourceMap.getString("jRadioButton5.text")); // NOI18N
        jRadioButton5.setEnabled(false);
        jRadioButton5.setName("jRadioButton5"); // NOI18N

        jRadioButton6.setText(resourceMap.getString("jRadioButton6.text")); // NOI18N
        jRadioButton6.setEnabled(false);
        jRadioButton6.setName("jRadioButton6"); // NOI18N

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel9)
                .addContainerGap(502, Short.MAX_VALUE))
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jLabel8)
                            .addComponent(jLabel7))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jToggleButtonBuscaDirCal)
                            .addComponent(jToggleButtonBuscaDirDest)))
                    .addComponent(jRadioButton2))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jComboBoxDatum, 0, 419, Short.MAX_VALUE)
                        .addGap(18, 18, 18)
                        .addComponent(jComboBoxProjection, 0, 201, Short.MAX_VALUE))
                    .addComponent(jTextFieldDestMapas, GroupLayout.DEFAULT_SIZE, 638, Short.MAX_VALUE)
                    .addComponent(jTextFieldDestOrigenCal, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 638, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jRadioButtonJpg)
                            .addComponent(jRadioButton1)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGap(116, 116, 116)
                                .addComponent(jComboBoxQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jLabel1)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jCheckBoxSqlite)))
                .addContainerGap())
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(338, 338, 338)
                .addComponent(jToggleButtonBatchConv, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                .addGap(136, 136, 136)
                .addComponent(jButtonParar, GroupLayout.PREFERRED_SIZE, 149, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(158, Short.MAX_VALUE))
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 930, Short.MAX_VALUE)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBox1)
                .addGap(53, 53, 53)
                .addComponent(jRadioButton3)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton5)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButton6)
                .addContainerGap(522, Short.MAX_VALUE))
        );
        // Rows from top to bottom: icon label, datum and projection controls, source row,
        // destination row, format and quality options, level options, start and stop buttons, then
        // the log, which takes all spare height.
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel9)
                .addGap(5, 5, 5)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxDatum, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxProjection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jRadioButton2))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(jToggleButtonBuscaDirCal)
                    .addComponent(jTextFieldDestOrigenCal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel8)
                    .addComponent(jToggleButtonBuscaDirDest)
                    .addComponent(jTextFieldDestMapas, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(jRadioButton1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jRadioButtonJpg))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGap(11, 11, 11)
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jComboBoxQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel1)
                            .addComponent(jCheckBoxSqlite))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButton3)
                    .addComponent(jRadioButton4)
                    .addComponent(jRadioButton5)
                    .addComponent(jRadioButton6)
                    .addComponent(jCheckBox1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jToggleButtonBatchConv)
                    .addComponent(jButtonParar))
                .addGap(18, 18, 18)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
        );

        // The panel itself holds only jPanel3, stretched to fill it in both directions.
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
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens the directory chooser at the last folder picked in either chooser; a cancelled choice
     * returns null and leaves everything unchanged.
     */
    private void jToggleButtonBuscaDirCalActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jToggleButtonBuscaDirCalActionPerformed
        File f = FileUtils.seleccionaDirectorio(this, dirActualFinal.getAbsolutePath());
        if (f != null) {
            dirOrigenCal = f;
            dirActualFinal = f;
            jTextFieldDestOrigenCal.setText(f.toString());
        }
    }                                                    

    /**
     * Works like the source chooser but fills the destination field; creaOruxMapsBatch re-reads
     * both text fields, so a path typed by hand is what a run uses.
     */
    private void jToggleButtonBuscaDirDestActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jToggleButtonBuscaDirDestActionPerformed
        File f = FileUtils.seleccionaDirectorio(this, dirActualFinal.getAbsolutePath());
        if (f != null) {
            dirDestMapas = f;
            dirActualFinal = f;
            jTextFieldDestMapas.setText(f.toString());
        }
    }                                                        

    /**
     * Sets the stop flag on whichever task class is running; the task reads it only between files,
     * so the current file is finished first.
     */
    private void jButtonPararActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonPararActionPerformed
        if (batchTask != null) {
            // batchTask is declared as a plain Task, so the cast to the folder-writing task is
            // tried first, and a ClassCastException routes the flag to the SQLite task instead.
            try {
                ((CreaOruxMapTaskBatch) batchTask).para = true;
            } catch (Exception e) {
                ((CreaOruxMapSqliteTaskBatch) batchTask).para = true;
            }
        }
    }                                             

    /**
     * Closes the popup, then passes this panel and the selected title to ParamManager.getParams to
     * obtain the projection parameters.
     */
    private void jComboBoxProjectionActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBoxProjectionActionPerformed
        String pro = (String) jComboBoxProjection.getSelectedItem();
        jComboBoxProjection.hidePopup();

        /* geted the params */
        try {
            projectionParams = ParamManager.getParams(this, pro);
        } catch (Exception e) {
            // On failure the earlier projection's parameters are dropped and a warning is shown.
            projectionParams = null;
            displayMsg(resourceMap.getString("wrong_val"));
        }
    }                                                        

    /**
     * Makes the four level buttons follow the checkbox; their selected state survives while they
     * are disabled and is used only when jCheckBox1 is checked.
     */
    private void jCheckBox1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jCheckBox1ActionPerformed
        boolean b = jCheckBox1.isSelected();
        jRadioButton3.setEnabled(b);
        jRadioButton4.setEnabled(b);
        jRadioButton5.setEnabled(b);
        jRadioButton6.setEnabled(b);
    } 

    /**
     * Shared warning dialog for validation and parameter errors, shown over this panel.
     */
    private void displayMsg(String msg) {
        JOptionPane.showMessageDialog(this, msg, "Warning", JOptionPane.WARNING_MESSAGE);
    }
    @Action
    public Task creaOruxMapsBatch() {
        String ori = jTextFieldDestOrigenCal.getText();
        if (ori == null || !(new File(ori).isDirectory())) {
            displayMsg(resourceMap.getString("dir_origen_vacio"));
            return null;
        } else {
            dirOrigenCal = new File(ori);
        }
        String dest = jTextFieldDestMapas.getText();
        // Short-circuit evaluation means list() is only called after isDirectory has succeeded.
        if (dest == null || !(new File(dest).isDirectory()) || (new File(dest).list().length != 0)) {
            displayMsg(resourceMap.getString("dir_no_vacio"));
            return null;
        } else {
            dirDestMapas = new File(dest);
        }

        // toArray allocates a correctly sized array when the zero-length one is too small; zero
        // matches still start a task, over an empty list.
        File[] files = new File[0];
        files = buscaFicherosRecursivo(new ArrayList<File>(), dirOrigenCal).toArray(files);

        // A new log for each run, whose first line gives the number of files found.
        mensajeTextArea = new StringBuilder();
        mensajeTextArea.append(resourceMap.getString("fich_enc") + files.length);
        jTextArea1.setText(mensajeTextArea.toString());
        // The start button stays disabled until the task's succeeded handler re-enables it.
        jToggleButtonBatchConv.setEnabled(false);


        // The output kind is fixed here, when the task is built; other widgets, such as format,
        // quality and levels, are read live by the task while it runs.
        if (jCheckBoxSqlite.isSelected()) {
            batchTask = new CreaOruxMapSqliteTaskBatch(org.jdesktop.application.Application.getInstance(ralribex.RalriBexApp.class), files, dirDestMapas);

        } else {
            batchTask = new CreaOruxMapTaskBatch(org.jdesktop.application.Application.getInstance(ralribex.RalriBexApp.class), files, dirDestMapas);
        }
        return batchTask;
    }

    /**
     * Depth-first walk that appends to the list it is given and returns that same list. In each
     * directory the files accepted by MyFilterMap2 are added before the subdirectories accepted by
     * MyFilterDir are visited, so a parent's files come before its children's. listFiles returns
     * null on I/O errors, and the null checks skip such directories.
     */
    private ArrayList<File> buscaFicherosRecursivo(ArrayList<File> files, File dirOrigenCal2) {
        if (dirOrigenCal2.isDirectory()) {
            File[] res = dirOrigenCal2.listFiles(new FileUtils.MyFilterMap2());
            if (res != null) {
                for (File f : res) {
                    files.add(f);
                }

            }
            res = dirOrigenCal2.listFiles(new FileUtils.MyFilterDir());
            if (res != null) {
                for (File f : res) {
                    buscaFicherosRecursivo(files, f);
                }
            }

        }
        return files;
    }
    /**
     * Datum indices looked up once, when the panel is constructed; extraeMapCalibration2 compares
     * them with MapaOruxMaps.datum to pick the special-case calibration.
     */
    private int ch1903 = DatumAdmin.busca("CH-1903Swiss");
    private int rd = DatumAdmin.busca("RijksdriehoeksmetingNederland");

    /**
     * Builds a calibrated MapaOruxMaps from one calibration file, choosing the reader by
     * extension. Every rejection is thrown as an Exception whose message is a localized reason.
     * Afterwards it may override datum and projection from the panel, runs a CalibradorMapa
     * calibration and rejects projection index 0.
     */
    private MapaOruxMaps extraeMapCalibration2(File ficheroCal) throws Exception {

        MapaOruxMaps mc2 = null;

        if (ficheroCal.toString().toLowerCase().endsWith(".map")) {
            mc2 = OziReader.lee(ficheroCal);
            // When the image path recorded in the file does not exist, three fallbacks are tried
            // in order. Example for /maps/area.map recording img/area.png: first an image named
            // area with one of the FileUtils.imageType extensions in /maps, then
            // /maps/img/area.png, then /maps/area.png. If none exists, img_fail is thrown.
            if (!(new File(mc2.dirImg).exists())) {
                int i = ficheroCal.getName().lastIndexOf(".");
                String mapa = FileUtils.buscaImagen(ficheroCal.getParentFile(), ficheroCal.getName().substring(0, i), FileUtils.imageType);
                if (mapa != null) {
                    mc2.dirImg = ficheroCal.getParent() + File.separator + mapa;
                } else {
                    String path2 = ficheroCal.getParent() + File.separator + mc2.dirImg;
                    if (new File(path2).exists()) {
                        mc2.dirImg = path2;
                    } else {
                        File f = new File(mc2.dirImg);
                        String path3 = ficheroCal.getParent() + File.separator + f.getName();
                        if (!new File(path3).exists()) {
                            throw new Exception(resourceMap.getString("img_fail"));
                        } else {
                            mc2.dirImg = path3;
                        }
                    }
                }
            }
            /* verifico que la imagen existe */
            int[] imagem = ImageUtils.leeImagenDim(new File(mc2.dirImg));
            // A width below 1 means the image could not be measured; otherwise the size is stored
            // and OziReader.recolocaPuntos adjusts both point sets A and B.
            if (imagem[0] < 1) {
                throw new Exception(resourceMap.getString("img_fail"));
            } else {
                mc2.anchoImagen = imagem[0];
                mc2.altoImagen = imagem[1];
                OziReader.recolocaPuntos(mc2.puntosCalibracionA);
                OziReader.recolocaPuntos(mc2.puntosCalibracionB);
            }
//vamos con un okm
        } else if (ficheroCal.toString().toLowerCase().endsWith(".okm")) {
            // .okm files use the same image search order as .map files, but only point set A is
            // adjusted afterwards.
            mc2 = OkmReader.lee(ficheroCal);
            if (!(new File(mc2.dirImg).exists())) {
                int i = ficheroCal.getName().lastIndexOf(".");
                String mapa = FileUtils.buscaImagen(ficheroCal.getParentFile(), ficheroCal.getName().substring(0, i), FileUtils.imageType);
                if (mapa != null) {
                    mc2.dirImg = ficheroCal.getParent() + File.separator + mapa;
                } else {
                    String path2 = ficheroCal.getParent() + File.separator + mc2.dirImg;
                    if (new File(path2).exists()) {
                        mc2.dirImg = path2;
                    } else {
                        File f = new File(mc2.dirImg);
                        String path3 = ficheroCal.getParent() + File.separator + f.getName();
                        if (!new File(path3).exists()) {
                            throw new Exception(resourceMap.getString("img_fail"));
                        } else {
                            mc2.dirImg = path3;
                        }
                    }
                }
            }
            /* verifico que la imagen existe */
            int[] imagem = ImageUtils.leeImagenDim(new File(mc2.dirImg));
            if (imagem[0] < 1) {
                throw new Exception(resourceMap.getString("img_fail"));
            } else {
                mc2.anchoImagen = imagem[0];
                mc2.altoImagen = imagem[1];
                OziReader.recolocaPuntos(mc2.puntosCalibracionA);
            }
        } // vamos con un tfw,jpw....
        else if (ficheroCal.toString().toLowerCase().endsWith("tfw") ||
                ficheroCal.toString().toLowerCase().endsWith("pgw") ||
                ficheroCal.toString().toLowerCase().endsWith("tfwx") ||
                ficheroCal.toString().toLowerCase().endsWith("jpw") ||
                ficheroCal.toString().toLowerCase().endsWith("kap")) {
            // Number of suffix characters to strip to get the image's base name: five for tfwx,
            // four for the others. Example: sheet.tfwx gives sheet, and sheet.kap also gives
            // sheet, which is then searched with the image extensions.
            int i = ficheroCal.toString().toLowerCase().endsWith("tfwx") ? 5 : 4;
            String mapa = FileUtils.buscaImagen(ficheroCal.getParentFile(), ficheroCal.getName().substring(0, ficheroCal.getName().length() - i), FileUtils.imageType);

            if (mapa != null) { // puede no estar el formato
                mapa = ficheroCal.getParentFile().getAbsolutePath() + File.separator + mapa;
            }
            // The world-file and kap readers need the image size, so here it is read before the
            // calibration rather than after it, as in the other branches.
            int[] dim = (mapa == null) ? new int[]{-1, -1} : ImageUtils.leeImagenDim(new File(mapa));
            if (dim[0] == -1) { //puede no estar el formato (dim = {-1,-1})
                throw new Exception(resourceMap.getString("img_fail"));
            } else if (ficheroCal.toString().toLowerCase().endsWith("tfw")
                    || ficheroCal.toString().toLowerCase().endsWith("pgw")
                    || ficheroCal.toString().toLowerCase().endsWith("tfwx")
                    || ficheroCal.toString().toLowerCase().endsWith("jpw")) {
                // TfwReader handles tfw, pgw, tfwx and jpw, and kap goes to KapReader; both
                // receive only the file and its size, so the resolved image path is stored
                // afterwards.
                mc2 = TfwReader.lee(ficheroCal, dim[0], dim[1]);
            } else { // kap !!!!!
                mc2 = KapReader.lee(ficheroCal, dim[0], dim[1]);
            }
            mc2.dirImg = mapa;
        } // vamos con un tiff geo
        else if (ficheroCal.getName().toLowerCase().endsWith("tif") ||
                ficheroCal.getName().toLowerCase().endsWith("tiff")) {
            // No image search or size read happens in this branch; everything comes from
            // GeoTiffReader.lee.
            mc2 = GeoTiffReader.lee(ficheroCal);
        } else {
            throw new Exception(resourceMap.getString("ext_fail"));
        }
        /* obtento datums y projecciones */
        if (jRadioButton2.isSelected()) {
            // Forcing stores the combo indices directly as datum and projection, together with the
            // last parameters from ParamManager. Index 0 is the placeholder, so an untouched combo
            // leads to the unsupported errors below.
            mc2.datum = jComboBoxDatum.getSelectedIndex();
            mc2.proyeccion = jComboBoxProjection.getSelectedIndex();
            mc2.proyeccionData = projectionParams;

        }
        //calculadora
        if ((mc2.datum == ch1903) || ((mc2.datum == rd) &&
                (mc2.proyeccion == ProjectionAdmin.PROJECTION_DUCH))) {
            // CH1903, or RD with projection index 7, always calibrates from point set A:
            // geographic calibration when the first point has a longitude, grid calibration when
            // its xLon is NaN. These cases never try set B.
            if (!Double.isNaN(mc2.puntosCalibracionA.get(0).xLon)) {
                mc2.puntosCalUser = mc2.puntosCalibracionA;
                CalibradorMapa.calibraWGS84Geo(mc2);
            } else {
                mc2.puntosCalUser = mc2.puntosCalibracionA;
                CalibradorMapa.calibraWGS84Grid(mc2);
            }

        } else if (mc2.datum > 0) {

            // Other datums above 0 prefer set B when coodenadasEsquinasOk accepts it for this map;
            // otherwise they use set A, with the same NaN test choosing grid or geographic
            // calibration.
            if (CalibradorMapa.coodenadasEsquinasOk(mc2, mc2.puntosCalibracionB)) {
                mc2.puntosCalUser = mc2.puntosCalibracionB;
                CalibradorMapa.calibraWGS84Geo(mc2);
            } else if (Double.isNaN(mc2.puntosCalibracionA.get(0).xLon)) {
                mc2.puntosCalUser = mc2.puntosCalibracionA;
                CalibradorMapa.calibraWGS84Grid(mc2);
            } else {
                mc2.puntosCalUser = mc2.puntosCalibracionA;
                CalibradorMapa.calibraWGS84Geo(mc2);
            }

        } else {
            // A datum index of 0 or below, which includes the placeholder entry, is rejected
            // before the projection check.
            throw new Exception(resourceMap.getString("dt_nosoportado"));
        }

        // This check runs after calibration, so a map with projection 0 is calibrated and then
        // discarded by the exception.
        if (mc2.proyeccion == ProjectionAdmin.PROJECTION_UNKNOW) {
            throw new Exception(resourceMap.getString("pj_nosoportado"));
        }

        return mc2;

    }
    /**
     * Two-digit zoom labels for folder and tile names, e.g. level 5 becomes 05 and 14 stays 14.
     */
    private static final DecimalFormat formatter00 = new DecimalFormat("00");

    /**
     * A task for running this algorithm in batch mode
     */
    private class CreaOruxMapTaskBatch extends org.jdesktop.application.Task<Object, Void> {

        /**
         * Tiles are always 512 by 512 pixels, and at layer k each tile covers 512·2^k source
         * pixels per side; this task writes every tile as a separate image file in per-level
         * folders.
         */
        private final int size = 512;
        private File[] fichCalibracion;
        private File dirDestinoMapas;
        /**
         * Public so the stop button can set it; read once after each successful file.
         */
        public volatile boolean para = false;

        CreaOruxMapTaskBatch(org.jdesktop.application.Application app, File[] fichCalibracion, File destinoMapas) {
            super(app);
            this.fichCalibracion = fichCalibracion;
            this.dirDestinoMapas = destinoMapas;
        }

        /**
         * Processes the files one at a time on the framework's background thread; each failure is
         * reported with setMessage and the file is skipped, and the result is always 0.
         */
        @Override
        protected Object doInBackground() {


            for (int iii = 0; iii < fichCalibracion.length; iii++) {
                MapaOruxMaps mc2;
                try {
                    mc2 = extraeMapCalibration2(fichCalibracion[iii]);
                } catch (Exception e) {
                    setMessage(resourceMap.getString("fich_fallo") + fichCalibracion[iii] + " " + e.getMessage() + "!!!");
                    continue;
                }

                // Layers 1 to 4 come from the radio buttons only when jCheckBox1 is checked; layer
                // 0 is never overridden.
                if (jCheckBox1.isSelected()) {
                    mc2.capas[1] = jRadioButton3.isSelected();
                    mc2.capas[2] = jRadioButton4.isSelected();
                    mc2.capas[3] = jRadioButton5.isSelected();
                    mc2.capas[4] = jRadioButton6.isSelected();
                }

                // Drops levels that would fall below zoom 0. Example: nivelZoom 2 keeps capas[1]
                // and capas[2] but clears capas[3] and capas[4].
                for (int k = 1; k <= 4; k++) {
                    mc2.capas[k] = mc2.capas[k] && (mc2.nivelZoom - k >= 0); // por si las moscas
                }

                /* compruebo directorios finales para que no casque */
                boolean res = true;
                // Folder layout is dest/nombreMapa/nombreMapa NN/set, with NN the zoom of each
                // enabled layer. mkdir returns false for a folder that already exists, so a second
                // file producing the same nombreMapa is reported as failed and skipped.
                File destFinal = new File(dirDestinoMapas + File.separator + mc2.nombreMapa);
                res = destFinal.mkdir();
                mc2.dirDest = dirDestinoMapas.getAbsolutePath();

                for (int k = 0; k < mc2.capas.length; k++) {
                    if (mc2.capas[k]) {
                        String destFinalImg = mc2.dirDest + File.separator + mc2.nombreMapa
                                + File.separator + mc2.nombreMapa + " " + formatter00.format(mc2.nivelZoom - k);
                        res &= (new File(destFinalImg)).mkdir();
                        res &= (new File(destFinalImg + File.separator + "set")).mkdir();
                    }
                }
                if (!res) {
                    setMessage(resourceMap.getString("fich_fallo") + fichCalibracion[iii] + "!!!");
                    continue;
                }


                /* Creo mapa*/
                String tipo;
                // The format is JPEG unless jRadioButtonJpg is selected, in which case it is PNG;
                // the default jRadioButton1 therefore gives JPEG.
                if (!jRadioButtonJpg.isSelected()) {
                    tipo = "JPEG";
                } else {
                    tipo = "PNG";
                }

                // Quality from the combo index: index 3 gives (100 - 15) / 100 = 0.85, and index
                // 10 gives 0.50.
                float calidad = ((float) (100 - (jComboBoxQuality.getSelectedIndex() * 5)) / 100);

                ImageWriter writer = ImageIO.getImageWritersByFormatName(tipo).next();

                ImageWriteParam iwparam = writer.getDefaultWriteParam();
                // A writer that does not support explicit compression throws here; fresh default
                // parameters are then used, and the quality choice has no effect for that format.
                try {
                    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwparam.setCompressionQuality(calidad);
                } catch (Exception e) {
                    iwparam = writer.getDefaultWriteParam(); // no se define calidad
                }

                ImageInputStream imageStream = null;
                try {
                    imageStream = ImageIO.createImageInputStream(new File(mc2.dirImg));
                    ImageReader reader = ImageIO.getImageReaders(imageStream).next();
                    ImageReadParam param = reader.getDefaultReadParam();
                    reader.setInput(imageStream);

                    // A first reader gives the full size. Example: 3000 by 2000 pixels gives x =
                    // 2999/512 = 5 and y = 1999/512 = 3, so numXimg is 6 and numYimg is 4 at the
                    // base level.
                    int img_h = reader.getHeight(0);
                    int img_w = reader.getWidth(0);
                    imageStream.close();
                    int x = (img_w - 1) / size;
                    int y = (img_h - 1) / size;
                    mc2.numXimg = x + 1;
                    mc2.numYimg = y + 1;

                    BufferedImage bi = null;

                    // factor equals 2^k for layer k because it doubles after every k, whether that
                    // layer is selected or not; y is then recomputed as the last row index at the
                    // new scale.
                    int factor = 1;
                    for (int k = 0; k < mc2.capas.length; k++) {
                        if (mc2.capas[k]) {
                            for (int j = 0; j <= y; j++) {
                                // The image is read in vertical strips at most MAX_W (8192) source
                                // pixels wide and 512·factor pixels tall, so only one strip is
                                // held at a time. kk is the last strip index: a 20000-pixel-wide
                                // image gives 19999/8192 = 2, so strips 0 to 2.
                                int kk = ((img_w - 1) / MAX_W);
                                for (int kkk = 0; kkk <= kk; kkk++) {
                                    // A fresh stream for each strip; each available reader is
                                    // tried in turn on the region, and a failed attempt reopens
                                    // the stream before the next reader tries. If none succeeds,
                                    // the whole file fails.
                                    imageStream = ImageIO.createImageInputStream(new File(mc2.dirImg));
                                    for (Iterator<ImageReader> it = ImageIO.getImageReaders(imageStream); it.hasNext();) {
                                        try {
                                            reader = it.next();
                                            param = reader.getDefaultReadParam();
                                            reader.setInput(imageStream);
                                            // Region: x starts at kkk·MAX_W and y at j·512·factor;
                                            // the width is a full MAX_W or whatever remains of the
                                            // image, and the height is one tile row at this scale.
                                            // Example: a 20000-pixel width with kkk 2 gives x
                                            // 16384 and width 20000 - 16384 = 3616.
                                            param.setSourceRegion(new Rectangle(kkk * MAX_W, j * size * factor, (MAX_W * (kkk + 1)) < img_w ? MAX_W : img_w - MAX_W * kkk, size * factor));
                                            bi = reader.read(0, param);
                                            break;
                                        } catch (Exception e) {
                                            imageStream.close();
                                            imageStream = ImageIO.createImageInputStream(new File(mc2.dirImg));
                                            bi = null;
                                        }
                                    }
                                    if (bi == null) {
                                        throw new Exception("error reading image");
                                    }
                                    // Last tile index within this strip. A full strip at factor 1
                                    // gives 8191/512 = 15, so sixteen tiles; a 3000-pixel
                                    // remainder at factor 1 gives 2999/512 = 5, so six tiles.
                                    x = (img_w - kkk * MAX_W) > MAX_W ? (MAX_W - 1) / (size * factor) : (img_w - kkk * MAX_W - 1) / (size * factor);

                                    for (int i = 0; i <= x; i++) {
                                        BufferedImage bi2 = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
                                        Graphics2D g2 = bi2.createGraphics();
                                        // This background colour fills any part of the tile the
                                        // image does not reach, along the right and bottom edges.
                                        g2.setBackground(new Color(203, 211, 243));
                                        g2.clearRect(0, 0, size, size);
                                        // size_w and size_h are the source pixels this tile
                                        // covers: a full 512·factor unless the image ends sooner.
                                        // drawImage shrinks that area by factor into the tile's
                                        // top-left corner. Example: factor 2 with 300 source
                                        // pixels left gives a 150-pixel-wide picture, with
                                        // background for the rest.
                                        int size_w = img_w > (i + 1) * size * factor + kkk * MAX_W ? size * factor : img_w - (i * size * factor + kkk * MAX_W), size_h = img_h > (j + 1) * size * factor ? size * factor : img_h - j * size * factor;
                                        g2.drawImage(bi, 0, 0, size_w / factor, size_h / factor,
                                                i * size * factor, 0, i * size * factor + size_w, size_h, null);
                                        // Tile path ends in nombreMapa NN/set/nombreMapa
                                        // NN_col_row plus file_ext, where col adds the tiles of
                                        // the earlier strips. Example: at factor 1, kkk 1 adds
                                        // 8192/512 = 16, so tile i 3 becomes column 19.
                                        File outputfile = new File(mc2.dirDest + File.separator + mc2.nombreMapa
                                                + File.separator + mc2.nombreMapa + " " + formatter00.format(mc2.nivelZoom - k)
                                                + File.separator + "set" + File.separator + mc2.nombreMapa + " " + formatter00.format(mc2.nivelZoom - k) + "_" + String.valueOf(i + kkk * MAX_W / (size * factor)) + "_" + j + mc2.file_ext);
                                        ImageOutputStream imgOut = ImageIO.createImageOutputStream(outputfile);
                                        writer.setOutput(imgOut);
                                        writer.write(null, new IIOImage(bi2, null, null), iwparam);
                                        imgOut.close();
                                    }
                                    // Releasing the reader and stream after every strip, then
                                    // asking for a garbage collection, keeps peak memory close to
                                    // one strip.
                                    reader.dispose();
                                    imageStream.close();
                                    System.gc();
                                }
                            }
                        }
                        factor *= 2;
                        y = (img_h - 1) / (size * factor);
                    }

                    // After all layers, the writer is released and the map is passed to
                    // OruxMapsWriter.creaOtrk2 together with the destination directory.
                    writer.dispose();
                    OruxMapsWriter.creaOtrk2(mc2, destFinal.getParent());

                } catch (Throwable e) {
                    writer.dispose();
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (Exception e2) {
                            // ya estaba cerrado
                        }
                    }
                    String msg = resourceMap.getString("fich_fallo") + fichCalibracion[iii] + "!!!" + e.getMessage();
                    if (e instanceof OutOfMemoryError) {
                        msg += resourceMap.getString("outofmemory");
                    }
                    setMessage(msg);
                    continue;
                }
                setMessage("\nOK---->" + fichCalibracion[iii] + "!!!"); // escribe en el TextArea


                // The stop flag is only seen here, after a file has been written, so a stop
                // request takes effect once the current file is finished.
                if (para) {
                    setMessage(resourceMap.getString("aborted"));
                    return 0;
                }
            }       // cierro el for

            return 0;
        }

        /**
         * Called by the framework when doInBackground returns normally; it re-enables the start
         * button that creaOruxMapsBatch disabled.
         */
        @Override
        protected void succeeded(Object result) {

            jToggleButtonBatchConv.setEnabled(true);
        }
    }

    // ancho maximo del tile que se lee
    private final int MAX_W = 1024 * 8;

    /**
     * A task for running this algorithm in batch mode. This version supports sqlite
     */
    private class CreaOruxMapSqliteTaskBatch extends org.jdesktop.application.Task<Object, Void> {

        /**
         * Uses the same tiling as CreaOruxMapTaskBatch, but encoded tiles go to a SqliteManager
         * keyed by column, row and zoom instead of separate files, and only the map folder itself
         * is created.
         */
        private final int size = 512;
        private File[] fichCalibracion;
        private File dirDestinoMapas;
        /**
         * Public so the stop button can set it; read only after a file has been stored
         * successfully.
         */
        public volatile boolean para = false;

        CreaOruxMapSqliteTaskBatch(org.jdesktop.application.Application app,
                File[] fichCalibracion, File destinoMapas) {
            super(app);
            this.fichCalibracion = fichCalibracion;
            this.dirDestinoMapas = destinoMapas;
        }

        /**
         * A result of 99 means the SQLite driver could not be loaded, before any file is tried,
         * and succeeded turns it into a warning dialog; otherwise the result is 0.
         */
        @Override
        protected Object doInBackground() {
            SqliteManager sqlite;
            ByteArrayOutputStream bao;
            ImageInputStream imageStream = null;
            ImageReader reader;
            ImageReadParam param;
            BufferedImage bi = null;

            try {
                SqliteManager.loadDriver();
            } catch (Exception e) {
                return 99;
            }



            for (int iii = 0; iii < fichCalibracion.length; iii++) {
                MapaOruxMaps mc2;
                try {
                    mc2 = extraeMapCalibration2(fichCalibracion[iii]);
                } catch (Exception e) {
                    setMessage(resourceMap.getString("fich_fallo") + fichCalibracion[iii] + " " + e.getMessage() + "!!!");
                    continue;
                }

                if (jCheckBox1.isSelected()) {
                    mc2.capas[1] = jRadioButton3.isSelected();
                    mc2.capas[2] = jRadioButton4.isSelected();
                    mc2.capas[3] = jRadioButton5.isSelected();
                    mc2.capas[4] = jRadioButton6.isSelected();
                }
                for (int k = 1; k <= 4; k++) {
                    mc2.capas[k] = mc2.capas[k] && (mc2.nivelZoom - k >= 0); // por si las moscas
                }
                /* creo directorios finales para que no casque */
                File destFinal = new File(dirDestinoMapas + File.separator + mc2.nombreMapa);
                // dirDest is the destination directory, the parent of the map folder, as in the
                // folder-writing task; a map folder that already exists makes mkdir fail and the
                // file is skipped.
                mc2.dirDest = destFinal.getParent(); //cambio dirdest
                boolean res = destFinal.mkdir();
                if (!res) {
                    setMessage(resourceMap.getString("fich_fallo") + fichCalibracion[iii] + "!!!");
                    continue;
                }

                /* Creo mapa*/
                sqlite = new SqliteManager(mc2);
                String tipo;
                if (!jRadioButtonJpg.isSelected()) {
                    tipo = "JPEG";
                } else {
                    tipo = "PNG";
                }

                float calidad = ((float) (100 - (jComboBoxQuality.getSelectedIndex() * 5)) / 100);

                ImageWriter writer = ImageIO.getImageWritersByFormatName(tipo).next();

                ImageWriteParam iwparam = writer.getDefaultWriteParam();
                try {
                    iwparam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwparam.setCompressionQuality(calidad);
                } catch (Exception e) {
                    iwparam = writer.getDefaultWriteParam(); // no se define calidad
                }

                try {
                    // The size comes from ImageUtils.leeImagenDim here rather than from an
                    // ImageReader; the tile grid is then computed exactly as in the folder-writing
                    // task.
                    int[] imgDim = ImageUtils.leeImagenDim(new File(mc2.dirImg));
                    int img_h = imgDim[1];
                    int img_w = imgDim[0];
                    int x = (img_w - 1) / size;
                    int y = (img_h - 1) / size;
                    mc2.numXimg = x + 1;
                    mc2.numYimg = y + 1;
                    // The total tile count is computed up front for initMapCreation by summing,
                    // over the selected layers, the ceiling of width/512 times the ceiling of
                    // height/512 at each scale. Example: 3000 by 2000 with layers 0 and 1 gives
                    // 6·4 + 3·2 = 30.
                    int tiles = 0;
                    SqliteManager.loadDriver();
                    int factor = 1;
                    for (int k = 0; k < mc2.capas.length; k++) {
                        if (mc2.capas[k]) {
                            tiles += ((mc2.anchoImagen / factor - 1) / size + 1) * ((mc2.altoImagen / factor - 1) / size + 1);
                        }
                        factor *= 2;
                    }

                    sqlite.initMapCreation(tiles);
                    // One buffer is reused for every tile; each tile's bytes are copied out with
                    // toByteArray before the buffer is reset.
                    bao = new ByteArrayOutputStream(32768); // optimice capacity por defecto
                    reader = null;
                    param = null;
                    bi = null;
                    factor = 1;
                    for (int k = 0; k < mc2.capas.length; k++) {
                        if (mc2.capas[k]) {
                            for (int j = 0; j <= y; j++) {
                                int kk = ((img_w - 1) / MAX_W);
                                for (int kkk = 0; kkk <= kk; kkk++) {
                                    imageStream = ImageIO.createImageInputStream(new File(mc2.dirImg));
                                    for (Iterator<ImageReader> it = ImageIO.getImageReaders(imageStream); it.hasNext();) {
                                        try {
                                            reader = it.next();
                                            param = reader.getDefaultReadParam();
                                            reader.setInput(imageStream);
                                            param.setSourceRegion(new Rectangle(kkk * MAX_W, j * size * factor, (MAX_W * (kkk + 1)) < img_w ? MAX_W : img_w - MAX_W * kkk, size * factor));
                                            bi = reader.read(0, param);
                                            break;
                                        } catch (Exception e) {
                                            imageStream.close();
                                            imageStream = ImageIO.createImageInputStream(new File(mc2.dirImg));
                                            bi = null;
                                        }
                                    }
                                    if (bi == null) {
                                        throw new Exception("error reading image");
                                    }
                                    x = (img_w - kkk * MAX_W) > MAX_W ? (MAX_W - 1) / (size * factor) : (img_w - kkk * MAX_W - 1) / (size * factor);

                                    for (int i = 0; i <= x; i++) {
                                        BufferedImage bi2 = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR);
                                        Graphics2D g2 = bi2.createGraphics();
                                        g2.setBackground(new Color(203, 211, 243));
                                        g2.clearRect(0, 0, size, size);

                                        int size_w = img_w > (i + 1) * size * factor + kkk * MAX_W ? size * factor : img_w - (i * size * factor + kkk * MAX_W), size_h = img_h > (j + 1) * size * factor ? size * factor : img_h - j * size * factor;
                                        g2.drawImage(bi, 0, 0, size_w / factor, size_h / factor,
                                                i * size * factor, 0, i * size * factor + size_w, size_h, null);

                                        // The image stream caches in memory, and closing it pushes
                                        // the encoded bytes into bao. close must therefore come
                                        // before toByteArray, and reset must follow createTile, or
                                        // the next tile would be appended to this one.
                                        ImageOutputStream imgOut = new MemoryCacheImageOutputStream(bao);
                                        writer.setOutput(imgOut);
                                        writer.write(null, new IIOImage(bi2, null, null), iwparam);
                                        imgOut.close();
                                        // The column index is computed as in the folder-writing
                                        // task, and the zoom stored is nivelZoom - k.
                                        sqlite.createTile(i + kkk * MAX_W / (size * factor), j, mc2.nivelZoom - k, bao.toByteArray());
                                        bao.reset();

                                    }
                                    // Each strip ends with sqlite.flush, before its reader and
                                    // stream are released.
                                    sqlite.flush();
                                    reader.dispose();
                                    imageStream.close();
                                    System.gc();
                                }
                            }
                        }
                        factor *= 2;
                        y = (img_h - 1) / (size * factor);
                    }
                    // finishMapCreation is called only after every layer has been stored;
                    // OruxMapsWriter.creaOtrk3 then receives the destination directory.
                    sqlite.finishMapCreation();
                    OruxMapsWriter.creaOtrk3(mc2, destFinal.getParent());
                } catch (Throwable e) {
                    writer.dispose();
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (Exception e2) {
                            // ya estaba cerrado
                        }
                    }
                    try {
                        sqlite.finishMapCreation();
                    } catch (Exception e2) {
                        // el almacen no llego a abrirse o ya estaba cerrado
                    }
                    String msg = resourceMap.getString("fich_fallo") + fichCalibracion[iii] + "!!!" + e.getMessage();
                    if (e instanceof OutOfMemoryError) {
                        msg += resourceMap.getString("outofmemory");
                    }
                    setMessage(msg);
                    continue;
                }
                setMessage("\nOK---->" + fichCalibracion[iii] + "!!!"); // escribe en el TextArea

                if (writer != null) {
                    writer.dispose();
                }
                // The stop flag is checked only here, after a map has been fully stored.
                if (para) {
                    setMessage(resourceMap.getString("aborted"));
                    return 0;
                }
            }       // cierro el for

            return 0;
        }

        /**
         * A result of 99 shows the SQLite driver warning; any other value only re-enables the
         * start button.
         */
        @Override
        protected void succeeded(Object result) {
            switch ((Integer) result) {
                case 99:
                    JOptionPane.showMessageDialog(JPanelBatchConvertor.this, resourceMap.getString("msg_error_sqlite"), "Warning", JOptionPane.WARNING_MESSAGE);
                    break;
                default:
                    break;
            }
            jToggleButtonBatchConv.setEnabled(true);
        }
    }

    /**
     * Enables both combo boxes only while jRadioButton2 is selected; extraeMapCalibration2 reads
     * the same button to decide whether their values override the calibration file.
     */
    @Action
    public void forzarDatum() {
        boolean bol = jRadioButton2.isSelected();
        jComboBoxDatum.setEnabled(bol);
        jComboBoxProjection.setEnabled(bol);
    }
    /**
     * Accumulated log for the current run; creaOruxMapsBatch resets it and actualizaMsg extends
     * it.
     */
    private StringBuilder mensajeTextArea = new StringBuilder();
    /**
     * The task returned by the last creaOruxMapsBatch call, kept so the stop button can reach its
     * para flag; null until a run has started.
     */
    private org.jdesktop.application.Task batchTask;
    /**
     * Starting folder for both choosers; new File("") resolves to the working directory, and each
     * successful pick replaces it.
     */
    private java.io.File dirActualFinal = new File("");
    /**
     * Set by the chooser, and again from the text field when a run starts.
     */
    private java.io.File dirOrigenCal;
    private java.io.File dirDestMapas;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroup1;
    private JButton jButtonParar;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBoxSqlite;
    private JComboBox jComboBoxDatum;
    private JComboBox jComboBoxProjection;
    private JComboBox jComboBoxQuality;
    private JLabel jLabel1;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel3;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JRadioButton jRadioButton3;
    private JRadioButton jRadioButton4;
    private JRadioButton jRadioButton5;
    private JRadioButton jRadioButton6;
    private JRadioButton jRadioButtonJpg;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JTextField jTextFieldDestMapas;
    private JTextField jTextFieldDestOrigenCal;
    private JToggleButton jToggleButtonBatchConv;
    private JToggleButton jToggleButtonBuscaDirCal;
    private JToggleButton jToggleButtonBuscaDirDest;
// End of variables declaration//GEN-END:variables
}
