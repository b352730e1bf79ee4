/*
 * Builds a two-panel window that compares a slide at its source with its transferred copy after an
 * upload or download. The constructor only stores the two paths, the two session IDs, the
 * operation name, the duration text and an optional force flag; start() does the rest. start()
 * first aborts with an alert when Core.isLite() is null or the remote session fails Core.ping. It
 * then asks Core for each slide's zoom-level count, fingerprint, physical size, thumbnail and
 * parent folder, and fills one table per side. It compares the fingerprint rows, shows the window
 * only on a mismatch or when forced, and paints mismatched fingerprints red. An exception from
 * start() is printed, logged when Main.logger exists, and reported in an error alert.
 */
package ui;

import application.Main;

import com.pathomation.Core;

import data.HorizontalTableViewData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

import utilities.Utils;

public class ThumbnailIntegrityCheck  {

    /**
     * Created anew on every start() call; closed by the Escape handler installed at the end of
     * start().
     */
    private Stage thumbnailIntegrityCheckStage;

    /**
     * Left table; its rows are read back by position, with index 1 holding the fingerprint at the
     * match test.
     */
    private TableView<HorizontalTableViewData> tableVwSlideAtOrigin;
    private TableView<HorizontalTableViewData> tableVwTransferredSlide;
    /**
     * The second column of each table receives a cell factory only after the match result is
     * known, because that factory reads fingerprintMatches.
     */
    private TableColumn<HorizontalTableViewData, String> firstColLeft;
    private TableColumn<HorizontalTableViewData, String> secondColLeft;
    private TableColumn<HorizontalTableViewData, String> firstColRight;
    private TableColumn<HorizontalTableViewData, String> secondColRight;

    /**
     * Source-side path, queried with sessionIDAtOrigin; also supplies the file name in the window
     * title and in the error alert.
     */
    private String slideAtOrigin;
    private String transferredSlide;
    private String sessionIDAtOrigin;
    private String sessionIDAtTargetSite;
    /**
     * Set true in start() when the row-1 values of both tables are equal; read by the cell
     * factories whenever a cell renders.
     */
    private boolean  fingerprintMatches = false;
    /**
     * Compared case-sensitively with "Upload" and "Download"; any value other than "Upload" takes
     * the download branch in the ping check and in the error message.
     */
    private String operation;
    /**
     * Shown verbatim as the last row of the right table.
     */
    private String duration;
    private Boolean forceIntegrityCheck = false;

    /**
     * This constructor initialize the global variables used in this class
     *
     * @param slideAtOrigin           path to the slide at the source site
     * @param transferredSlide        path to the transferred slide at the target site
     * @param sessionIDAtOrigin       sessionID at source site
     * @param sessionIDAtTargetSite   sessionID at target site
     * @param operation               Upload or Download operation
     * @param duration                how long the transfer of this item took
     * @param forceIntegrityCheck     optional; when true the window is shown even if the fingerprints match
     */
    public ThumbnailIntegrityCheck(String slideAtOrigin, String transferredSlide,
                                   String sessionIDAtOrigin, String sessionIDAtTargetSite, String operation, String duration, Boolean... forceIntegrityCheck) {
        this.slideAtOrigin = slideAtOrigin;
        this.transferredSlide = transferredSlide;
        this.sessionIDAtOrigin = sessionIDAtOrigin;
        this.sessionIDAtTargetSite = sessionIDAtTargetSite;
        this.operation = operation;
        this.duration = duration;
        // Only the first vararg is used and any further ones are ignored; with no argument the
        // check is not forced.
        this.forceIntegrityCheck = forceIntegrityCheck.length > 0 ?  forceIntegrityCheck[0] : false;
    }

    /**
     * Builds the window comparing the slide at origin with the transferred slide
     * and shows it when the fingerprints differ or the check is forced
     *
     * @param stage owner of the integrity check window
     */
    public void start(Stage stage) {

        try {

            // Two columns at 50% each, so both panels share the fixed 430 by 430 scene evenly.
            GridPane grid = new GridPane();

            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(50);
            ColumnConstraints cc2 = new ColumnConstraints();
            cc2.setPercentWidth(50);
            grid.getColumnConstraints().addAll(cc, cc2);

            Scene scene = new Scene(grid, 430, 430);
            scene.getStylesheets().add("/main/resources/CSS/thumbnail_integrity_check.css");

            thumbnailIntegrityCheckStage = new Stage();

            thumbnailIntegrityCheckStage.setTitle("Thumbnail integrity check for [" + new File(slideAtOrigin).getName() + "]");
            thumbnailIntegrityCheckStage.getIcons().add(new Image( getClass().getResourceAsStream( "/main/resources/pma_transfer_transparent.png")));
            thumbnailIntegrityCheckStage.setScene(scene	);
            // Non-modal and owned by the given stage, so the owner stays usable while this window
            // is open.
            thumbnailIntegrityCheckStage.initModality(Modality.NONE);
            thumbnailIntegrityCheckStage.initOwner(stage);
            grid.requestFocus();
            thumbnailIntegrityCheckStage.setResizable(false);

            // One alert serves all three precondition failures; each sets its own text, and
            // showAndWait blocks until it is dismissed, after which start() returns without
            // building or showing the window.
            Alert noWriteAlert = new Alert(Alert.AlertType.ERROR);
            noWriteAlert.setHeaderText("Action forbidden");
            Stage noWriteAlertStage = (Stage) noWriteAlert.getDialogPane().getScene().getWindow();
            noWriteAlertStage.getIcons().add(new Image( getClass().getResourceAsStream( "/main/resources/pma_transfer.png")));
            noWriteAlertStage.setTitle("PMA.transfer v2.2.5");

            // A null result ends the check before any slide is queried.
            if (Core.isLite() == null){
                noWriteAlert.setContentText("PMA.start is no longer running. Integrity check failed!");
                noWriteAlert.showAndWait();
                return;
            } else {
                // Only the remote side is pinged: the target session for an upload, the origin
                // session otherwise.
                if(operation.equals("Upload")){
                    if (! Core.ping(sessionIDAtTargetSite)){
                        noWriteAlert.setContentText("You disconnected from the remote server you uploaded the slide to, no longer possible to run an integrity check!");
                        noWriteAlert.showAndWait();
                        return;
                    }
                } else {
                    if (! Core.ping(sessionIDAtOrigin)){
                        noWriteAlert.setContentText("You disconnected from the remote server you downloaded the slide from, no longer possible to run an integrity check!");
                        noWriteAlert.showAndWait();
                        return;
                    }
                }
            }



            //============== LEFT PANEL (SLIDE AT ORIGIN) =====================

            tableVwSlideAtOrigin = new TableView<>();
            tableVwSlideAtOrigin.getStyleClass().add("noheader");

            // first column
            firstColLeft = new TableColumn<>("");
            firstColLeft.prefWidthProperty().bind(tableVwSlideAtOrigin.widthProperty().multiply(0.55));
            firstColLeft.setCellValueFactory(new PropertyValueFactory<HorizontalTableViewData, String>("label"));
            firstColLeft.getStyleClass().add("first-column");

            // second column
            secondColLeft = new TableColumn<>("");
            secondColLeft.prefWidthProperty().bind(tableVwSlideAtOrigin.widthProperty().multiply(2));
            secondColLeft.setCellValueFactory(new PropertyValueFactory<HorizontalTableViewData, String>("value"));

            // combine columns
            tableVwSlideAtOrigin.getColumns().addAll(firstColLeft, secondColLeft);

            // data rows on the left panel for slide at origin
            ObservableList<HorizontalTableViewData> dataSlideAtOrigin = FXCollections.observableArrayList();
            // Rows are added in a fixed order (0 zoom levels, 1 fingerprint, 2 size, 3 folder),
            // because later code reads rows 1 and 2 by index.
            dataSlideAtOrigin.add(new HorizontalTableViewData("# of ZoomLevels",
                    String.valueOf(Core.getZoomLevelsList(slideAtOrigin, sessionIDAtOrigin).size())));

            // fingerprint
            String fingerPrintAtOrigin = "";
            try {
                fingerPrintAtOrigin = Core.getFingerPrint(slideAtOrigin, sessionIDAtOrigin);
                if (fingerPrintAtOrigin == null) {
                    // A missing source fingerprint becomes "<not supported>" only on an upload
                    // with Core.isLite() true and a fourth dot-separated version part longer than
                    // four characters; for "1.2.3.45678" the part "45678" has five characters. A
                    // version string with fewer than four parts throws here, and the catch below
                    // turns that into "".
                    if(operation.equals("Upload") && Core.isLite() && Core.getVersionInfo("").split("\\.")[3].length() > 4 ) {
                        fingerPrintAtOrigin = "<not supported>";
                    }
                    else {
                        fingerPrintAtOrigin = "";
                    }
                }
            } catch (Exception e) {
                // A failed lookup leaves an empty fingerprint, and the window is still built; if
                // both sides end up empty, they compare equal at the match test.
                fingerPrintAtOrigin = "";
                e.printStackTrace();
                if (Main.logger != null){
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Main.logger.severe(errors.toString());
                }
            }

            dataSlideAtOrigin.add(new HorizontalTableViewData("Fingerprint", fingerPrintAtOrigin));
            System.out.println("fingerPrintAtOrigin: " + fingerPrintAtOrigin);
            // PhysicalSize is parsed as a long and formatted with Main.df; a missing key or a
            // non-numeric value throws to the outer catch. The Objects.toString fallback covers
            // only a null result from format.
            dataSlideAtOrigin.add(new HorizontalTableViewData("Slide size",
                    Objects.toString(Main.df.format(Long.parseLong(Core.getSlideInfo(slideAtOrigin,
                            sessionIDAtOrigin).get("PhysicalSize").toString())), "")));
            // Index 2 is the size row; " bytes" is appended only when the formatted size is not
            // empty.
            if (!dataSlideAtOrigin.get(2).getValue().equals("")) {
                dataSlideAtOrigin.get(2).setValue(dataSlideAtOrigin.get(2).getValue().concat(" bytes"));
            }
            // On an upload, "/" is replaced with Utils.sep before Paths.get, so the parent is
            // split on that separator; on a download the path is parsed as given. A path with no
            // parent makes getParent() null, and toString() then throws to the outer catch.
            String sourceFolder = Paths.get(operation.equals("Upload") ?
                    slideAtOrigin.replace("/", Utils.sep) : slideAtOrigin).getParent().toString();
            dataSlideAtOrigin.add(new HorizontalTableViewData("Source folder", sourceFolder));

            for (HorizontalTableViewData d : dataSlideAtOrigin) {
                System.out.println("dataSlideAtOrigin: " + d.getLabel());
            }
            // The table is new and empty here; setItems then binds the list, so later edits to
            // dataSlideAtOrigin show in the table.
            tableVwSlideAtOrigin.getItems().clear();
            tableVwSlideAtOrigin.refresh();
            tableVwSlideAtOrigin.setItems(dataSlideAtOrigin);

            System.out.println("tableVwSlideAtOrigin: " + tableVwSlideAtOrigin);
            for (HorizontalTableViewData d : tableVwSlideAtOrigin.getItems()) {
                System.out.println("tableVwSlideAtOrigin: --->  " + d.getValue());
            }


            //--------------------- Label ----------------------------
            grid.add(new VBox() {
                {
                    // The VBox stacks label, thumbnail and table top to bottom and is placed in
                    // grid column 0, row 0, spanning one cell.
                    getChildren().add(new Label("Slide at origin:"));
                    //--------------------- ImageView ----------------------------
                    getChildren().add(new ImageView(SwingFXUtils.toFXImage((BufferedImage) Core.getThumbnailImage(slideAtOrigin, sessionIDAtOrigin), null)) {
                        {
                            // The thumbnail must be a BufferedImage for the cast above, or a
                            // ClassCastException ends start(); it is scaled to fit 200 by 200.
                            setFitHeight(200);
                            setFitWidth(200);
                        }
                    });
                    //--------------------- TableView ----------------------------
                    getChildren().add(tableVwSlideAtOrigin);
                    setSpacing(10);
                    setPadding(new Insets(10, 10, 10, 10));
                }
            }, 0, 0, 1, 1);


            //============== RIGHT PANEL (TRANSFERRED SLIDE) =====================

            tableVwTransferredSlide = new TableView<>();
            // The right panel repeats the left one with the transferred path and the target
            // session, and keeps the same row indexes so the fingerprint comparison lines up.
            tableVwTransferredSlide.getStyleClass().add("noheader");

            // first column
            firstColRight = new TableColumn<>("");
            firstColRight.prefWidthProperty().bind(tableVwTransferredSlide.widthProperty().multiply(0.55));
            firstColRight.setCellValueFactory(new PropertyValueFactory<HorizontalTableViewData, String>("label"));
            firstColRight.getStyleClass().add("first-column");

            // second column
            secondColRight = new TableColumn<>("");
            secondColRight.prefWidthProperty().bind(tableVwTransferredSlide.widthProperty().multiply(2));
            secondColRight.setCellValueFactory(new PropertyValueFactory<HorizontalTableViewData, String>("value"));

            // combine columns
            tableVwTransferredSlide.getColumns().addAll(firstColRight, secondColRight);

            // data rows for transferred slide

            ObservableList<HorizontalTableViewData> dataTransferredSlide = FXCollections.observableArrayList();

            dataTransferredSlide.add(new HorizontalTableViewData("# of ZoomLevels",
                    String.valueOf(Core.getZoomLevelsList(transferredSlide, sessionIDAtTargetSite).size())));

            // fingerprint
            String fingerPrintAtTarget = "";
            try {
                fingerPrintAtTarget = Core.getFingerPrint(transferredSlide, sessionIDAtTargetSite);
                if (fingerPrintAtTarget == null) {
                    // Mirror of the source rule: "<not supported>" applies to a missing target
                    // fingerprint only on a download.
                    if(operation.equals("Download") && Core.isLite() && Core.getVersionInfo("").split("\\.")[3].length() > 4 ) {
                        fingerPrintAtTarget = "<not supported>";
                    }
                    else {
                        fingerPrintAtTarget = "";
                    }
                }
            } catch (Exception e) {
                fingerPrintAtTarget = "";
                e.printStackTrace();
                if (Main.logger != null){
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Main.logger.severe(errors.toString());
                }
            }
            dataTransferredSlide.add(new HorizontalTableViewData("Fingerprint", fingerPrintAtTarget));
            System.out.println("fingerPrintAtTarget: " + fingerPrintAtTarget);
            dataTransferredSlide.add(new HorizontalTableViewData("Slide size",
                    Objects.toString(Main.df.format(Long.parseLong(Core.getSlideInfo(transferredSlide,
                            sessionIDAtTargetSite).get("PhysicalSize").toString())), "")));
            if (!dataTransferredSlide.get(2).getValue().equals("")) {
                dataTransferredSlide.get(2).setValue(dataTransferredSlide.get(2).getValue().concat(" bytes"));
            }

            // Here the separator replacement applies on a download, the opposite case from the
            // source folder.
            String targetFolder = Paths.get(operation.equals("Download") ?
                    transferredSlide.replace("/", Utils.sep) : transferredSlide).getParent().toString();
            dataTransferredSlide.add(new HorizontalTableViewData("Target folder", targetFolder));
            // Row 4 exists only on the right side.
            dataTransferredSlide.add(new HorizontalTableViewData("Transfer duration", duration));

            for (HorizontalTableViewData d : dataTransferredSlide) {
                System.out.println("dataTransferredSlide: " + d.getValue());
            }
            tableVwTransferredSlide.getItems().clear();
            tableVwTransferredSlide.refresh();
            tableVwTransferredSlide.setItems(dataTransferredSlide);

            for (HorizontalTableViewData d : tableVwTransferredSlide.getItems()) {
                System.out.println("tableVwTransferredSlide: --->   " + d.getValue());
            }

            //--------------------- Label ----------------------------
            grid.add(new VBox() {
                {
                    getChildren().add(new Label("Transferred slide:"));
                    //--------------------- ImageView ----------------------------
                    getChildren().add(new ImageView(SwingFXUtils.toFXImage((BufferedImage) Core.getThumbnailImage(transferredSlide, sessionIDAtTargetSite), null)) {

                        {
                            setFitHeight(200);
                            setFitWidth(200);
                        }
                    });
                    //--------------------- TableView ----------------------------
                    getChildren().add(tableVwTransferredSlide);
                    setSpacing(10);
                    setPadding(new Insets(10, 10, 10, 10));
                }
            }, 1, 0, 1, 1);

            // Exact string comparison of the two fingerprint rows, so "<not supported>" against a
            // real fingerprint counts as a mismatch.
            if (tableVwSlideAtOrigin.getItems().get(1).getValue().equals(tableVwTransferredSlide.getItems().get(1).getValue())) {
                fingerprintMatches = true;
            }
            // When the fingerprints match and the check is not forced, the stage is built but
            // never shown.
            if (! fingerprintMatches || forceIntegrityCheck)
                thumbnailIntegrityCheckStage.show();

            //color the text in case the fingerprint does NOT match
            secondColLeft.setCellFactory(column -> {
                return new TableCell<HorizontalTableViewData, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(empty ? "" : getItem().toString());
                        // Row 1 is the fingerprint row; it is drawn red on both sides only when
                        // the fingerprints differ.
                        if (getTableRow().getIndex() == 1 && ! fingerprintMatches) { //fingerprint row

                            setTextFill(Color.RED);
                        }

                    }
                };
            });

            secondColRight.setCellFactory(column -> {
                return new TableCell<HorizontalTableViewData, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        setText(empty ? "" : getItem().toString());
                        if (getTableRow().getIndex() == 1 && ! fingerprintMatches) { //fingerprint row
                            setTextFill(Color.RED);
                        }
                    }
                };
            });

            // Registered on the stage, so Escape closes the window only while it has focus; the
            // key is matched on release.
            thumbnailIntegrityCheckStage.addEventHandler(KeyEvent.KEY_RELEASED, (key) -> {
                if (KeyCode.ESCAPE == key.getCode()) {
                    thumbnailIntegrityCheckStage.close();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            if (Main.logger != null){
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                Main.logger.severe(errors.toString());
            }
            Alert itemErrorAlert = new Alert(Alert.AlertType.ERROR);
            itemErrorAlert.setHeaderText("Integrity check failure");
            // The message names the file part of the source path and says "uploaded" for "Upload"
            // and "downloaded" for any other operation.
            itemErrorAlert.setContentText("Something went wrong during the integrity check for " +
                    (operation.equals("Upload") ? "uploaded" : "downloaded") + " slide " +
                    new File(slideAtOrigin).getName() + ". Please have a look on the log files or contact the support team");
            Stage itemErrorAlertStage = (Stage) itemErrorAlert.getDialogPane().getScene().getWindow();
            itemErrorAlertStage.getIcons().add(new Image( getClass().getResourceAsStream( "/main/resources/pma_transfer.png")));
            itemErrorAlertStage.setTitle("PMA.transfer v2.2.5");
            // Blocks until dismissed; start() then returns, and any stage that was already shown
            // stays open.
            itemErrorAlert.showAndWait();
        }

    }



}
