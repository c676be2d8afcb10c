/*
 * Shared form of the projection parameter dialogs that ParamManager opens: one labelled text field
 * per value, stacked in a column, and an OK button that closes the dialog. The labels and the
 * title come from the resource map of the concrete dialog (ralribex/resources/<Class>.properties),
 * with this class's map behind it for the OK button. getParams joins the typed values with commas,
 * in field order, and throws when a field does not hold a number.
 */
package ralribex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public abstract class JDialogParams extends JDialog implements IParams {

    /**
     * Builds the form with campos fields, named jTextField1 to jTextFieldN beside jLabel1 to
     * jLabelN; the field order is the order of the values in getParams.
     */
    protected JDialogParams(java.awt.Frame parent, boolean modal, int campos) {
        super(parent, modal);
        initComponents(campos);
    }

    public String getParams() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < jTextFields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(valor(jTextFields[i].getText().trim()));
        }
        return sb.toString();
    }

    /**
     * Returns the typed text once it is known to parse as a number, which is how
     * ProjectionAdmin.getProjection reads it back.
     */
    protected String valor(String texto) throws NumberFormatException {
        Double.parseDouble(texto);
        return texto;
    }

    private void initComponents(int campos) {
        jLabels = new JLabel[campos];
        jTextFields = new JTextField[campos];
        jButtonOk = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setName("Form"); // NOI18N

        for (int i = 0; i < campos; i++) {
            jLabels[i] = new JLabel();
            jLabels[i].setName("jLabel" + (i + 1)); // NOI18N
            jTextFields[i] = new JTextField();
            jTextFields[i].setColumns(12);
            jTextFields[i].setName("jTextField" + (i + 1)); // NOI18N
            jLabels[i].setLabelFor(jTextFields[i]);
        }

        jButtonOk.setName("jButtonOk"); // NOI18N
        jButtonOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOkActionPerformed(evt);
            }
        });
        getRootPane().setDefaultButton(jButtonOk);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        GroupLayout.ParallelGroup etiquetas = layout.createParallelGroup(GroupLayout.Alignment.TRAILING);
        GroupLayout.ParallelGroup textos = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
        GroupLayout.SequentialGroup filas = layout.createSequentialGroup().addContainerGap();
        for (int i = 0; i < campos; i++) {
            etiquetas.addComponent(jLabels[i]);
            textos.addComponent(jTextFields[i], GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
            filas.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabels[i])
                    .addComponent(jTextFields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED);
        }
        filas.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jButtonOk)
                .addContainerGap();
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(etiquetas)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(textos)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonOk)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(filas)
        );

        // Keys named after the components (Form.title, jLabel1.text, jButtonOk.text, ...) are
        // looked up in the concrete dialog's map first, then in this class's; the components
        // must be in the content pane by now to be reached.
        ResourceMap resourceMap = Application.getInstance(ralribex.RalriBexApp.class).getContext().getResourceMap(getClass(), JDialogParams.class);
        resourceMap.injectComponents(this);

        pack();
    }

    /**
     * Only closes the dialog; the values are read afterwards through getParams.
     */
    private void jButtonOkActionPerformed(ActionEvent evt) {
        setVisible(false);
        dispose();
    }

    private JButton jButtonOk;
    private JLabel[] jLabels;
    private JTextField[] jTextFields;
}
