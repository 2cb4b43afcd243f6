/*
 * Shows the MCQ results of one paper and turns them into a PDF report that it opens in an external
 * viewer. onCreate prepares the output folder, opens the database connection through objClsComm,
 * fills the paper spinner and the list of saved PDFs, then loads results for the paper named in
 * the launching intent. Picking a paper in the spinner reloads the result list. That reload stores
 * PaperIDSelected, which the floating button's createResultPDF later reads to query rows.
 * createResultPDF writes the file into dir and then hands it to viewPdf. The HeaderFooter page
 * events draw the footer and watermark on every page.
 */
package rentavel.mcqcheck;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CheckResultActivity extends AppCompatActivity  {

    Spinner spPaperName;
    String strpaperName;
    ListView lstvPDFList;

    /**
     * Shared holder used for every query here: its objCon connection, the pstmt statement each
     * method reuses and closes, and the intACIDT1, strInstituteName and strErrorMessage values.
     */
    clsCommon objClsComm;
    ArrayList<String> arClassResult;
    ArrayAdapter<String> arrayAdapter;
    /**
     * PaperIDSelected is written by fillClassResultlistview and read by createResultPDF, so a
     * report covers the paper last loaded into the list. It is 0 before any load.
     */
    int intTotalMarks, PaperIDSelected;
    private String path;
    /**
     * Ends up as the second folder created in onCreate; both the saved-PDF list and
     * createResultPDF use it.
     */
    private File dir;
    /**
     * One cell object reused for every table cell; each new PdfPCell is added to its table before
     * the field is overwritten.
     */
    private PdfPCell cell;
    private File file;
    /**
     * arStudentID and arScore are parallel lists filled together, so index i of both belongs to
     * the same result row.
     */
    ArrayList<String> arStudentID;
    ArrayList<String> arScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_result);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        //Create the output directories on external storage
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/01Rentavel";

        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // path and dir are reassigned here, so only this folder is kept for later use; the first
        // folder is only created.
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/01Myyclass/MCQ";

        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                createResultPDF();
            }
        });

        // The connection must exist before fillPaperName and fillClassResultlistview, because both
        // prepare statements on objCon.
        objClsComm.objCon = objClsComm.connectionclass();

        fillPaperName();
        PDFListfromExternalFolder(dir);

        //Getting Intent
        try {
            Intent intent = getIntent();

            // Without extras, getExtras() returns null and the call throws; the catch swallows it,
            // so the result list stays empty until a paper is picked in the spinner.
            strpaperName = intent.getExtras().getString("PaperName");
            fillClassResultlistview();

        }catch (Exception ex)
        {
            ex.getMessage();
        }
    }

    //--fill classlist
    void fillClassResultlistview()
    {
        //-- Get PaperID & TotalMarks
        try
        {
            // Looks up the id and total marks of the paper whose name matches strpaperName for the
            // current intACIDT1. TOP 1 limits this to at most one row.
            String strPaperID="select top 1 PaperIDT2,TotalMarksT2 from tblMCQPaperDetails where PaperNameT2 = ? and ACIDT2 = ?";
            objClsComm.pstmt = objClsComm.objCon.prepareStatement(strPaperID);
            objClsComm.pstmt.setString(1, strpaperName);
            objClsComm.pstmt.setString(2, String.valueOf(objClsComm.intACIDT1));
            ResultSet rs = objClsComm.pstmt.executeQuery();
            // With no matching row the loop does not run, so PaperIDSelected keeps its previous
            // value.
            while (rs.next())
            {
                PaperIDSelected= rs.getInt("PaperIDT2");
                intTotalMarks= rs.getInt("TotalMarksT2");

            }
            objClsComm.pstmt.close();
        }
        catch(SQLException ex)
        {
            ex.getMessage();
            // A failed lookup sets the id to 0, which the next query and createResultPDF then use.
            PaperIDSelected = 0;
            Toast.makeText(this, objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
        }

        try
        {
            // The server builds each line as "StudentID - Score / Total", for example "12 - 7 /
            // 10". Rows come newest first by IndexT4.
            String strClassResult="select CAST(StudentIDT4 as varchar(10)) + ' - '  + CAST(ScoreT4 as varchar(10))+ ' / ' + CAST(TotalMarksT4 as varchar(10))  as Details from tblMCQResult where PaperIDT4 =" +PaperIDSelected+" order by IndexT4 desc";
            objClsComm.pstmt = objClsComm.objCon.prepareStatement(strClassResult);
            ResultSet rs = objClsComm.pstmt.executeQuery();

            arClassResult = new ArrayList<String>();
            // A fixed heading row always sits at position 0, so an empty result still shows one
            // line.
            arClassResult.add("   ID    -     Score");
            while (rs.next())
            {
                String strDetails=rs.getString("Details");
                arClassResult.add(strDetails);
            }
            objClsComm.pstmt.close();

        }
        catch(SQLException ex)
        {
            ex.getMessage();
            // On failure the list is replaced with an empty one, so the adapter below is never
            // given null.
            arClassResult = new ArrayList<String>();
            Toast.makeText(this, objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
        }

        // The arrayAdapter field is shared with PDFListfromExternalFolder, which also reassigns
        // it.
        arrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1, arClassResult);
        ListView lstvClassResult = findViewById(R.id.lstvClassResult);
        lstvClassResult.setAdapter(arrayAdapter);

    }

    void fillPaperName()
    {
        spPaperName = findViewById(R.id.spPaperName);
        // Paper names for the current intACIDT1, newest first by indext2. The "Select Paper"
        // placeholder goes at index 0.
        String strQuery = "select PaperNameT2 from tblMCQPaperDetails where ACIDT2 =" + objClsComm.intACIDT1 + " order by indext2 desc";
        try {

            objClsComm.pstmt = objClsComm.objCon.prepareStatement(strQuery);
            ResultSet rs = objClsComm.pstmt.executeQuery();
            ArrayList<String> data = new ArrayList<>();
            data.add("Select Paper");
            while (rs.next()) {
                String strPaperName = rs.getString("PaperNameT2");
                data.add(strPaperName);
            }
            objClsComm.pstmt.close();

            ArrayAdapter<String> paperNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, data);
            spPaperName.setAdapter(paperNameAdapter);
            spPaperName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The placeholder entry is ignored, so choosing it keeps the current list. Any
                    // other name becomes strpaperName, and the results are reloaded.
                    if (!parent.getItemAtPosition(position).toString().equals("Select Paper"))
                    {
                        strpaperName = spPaperName.getSelectedItem().toString();
                        fillClassResultlistview();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception ex) {
            ex.getMessage();
            Toast.makeText(this, objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private void viewPdf(String file,String directory)
    {
        // The file is located as external storage root / directory / file, so directory must be
        // relative to that root.
        File pdfFile = new File(Environment.getExternalStorageDirectory() + "/" + directory + "/" + file);
        pdfFile.setReadable(true);

        Uri path = Uri.fromFile(pdfFile);

        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When no installed app handles application/pdf, a short toast is shown instead of
        // crashing.
        try {
            startActivity(pdfIntent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Can't read pdf file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Queries the scores for PaperIDSelected into the two parallel lists, builds a three-table A4
     * report into a timestamped file in dir, then opens it. A failed query returns early with a
     * toast, before any file is created.
     */
    public void createResultPDF() {

        //Fill StudentID and Result
        try
        {
            // Same rows and order as the on-screen list, but the student id and the "Score /
            // Total" text come back as separate columns.
            String strClassResult="select  StudentIDT4 ,CAST(ScoreT4 as varchar(10))+ ' / ' + CAST(TotalMarksT4 as varchar(10))  as Score from tblMCQResult where PaperIDT4 =" +PaperIDSelected+" order by IndexT4 desc";
            objClsComm.pstmt = objClsComm.objCon.prepareStatement(strClassResult);
            ResultSet rs = objClsComm.pstmt.executeQuery();

            arStudentID = new ArrayList<String>();
            arScore = new ArrayList<String>();
            while (rs.next())
            {
                String strStudentID=rs.getString("StudentIDT4");
                String strScore=rs.getString("Score");
                arStudentID.add(strStudentID);
                arScore.add(strScore);
            }
            objClsComm.pstmt.close();
        }
        catch(Exception ex)
        {
            ex.getMessage();
            Toast.makeText(this, objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        Document doc = new Document();
        try {
            // Pattern gives day, month, year, hours, minutes, then seconds without padding, so
            // seconds below 10 add only one digit.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy_HHmms");
            String strCurrDate = sdf.format(new Date());

            // The file name starts with the selected paper name, and viewPdf later rebuilds the
            // path from this same name.
            String strFileName = strpaperName + " - " + strCurrDate + ".pdf";
            file = new File(dir, strFileName);
            FileOutputStream fOut = new FileOutputStream(file);

            final PdfWriter writer = PdfWriter.getInstance(doc, fOut);
            HeaderFooter eventpage = new HeaderFooter();
            // The "art" box leaves 36pt margins left and right and 54pt top and bottom on the
            // default A4 page (595 x 842). HeaderFooter reads it to place the footer.
            writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
            writer.setPageEvent(eventpage);

            // The document must be opened after the writer and page event are registered, so the
            // events fire from the first page.
            doc.open();

            // All three tables are built in full before any is added to the document, so the
            // report order is header, paper name, then scores.
            try {

                //-----------------------------Header
                PdfPTable tblHeader = new PdfPTable(1);
                tblHeader.setWidthPercentage(100);

                String instituteText = objClsComm.strInstituteName + " \n";
                Font font = FontFactory.getFont("Arial", 25, Font.NORMAL, BaseColor.BLUE);
                Phrase phrase = new Phrase(instituteText, font);
                cell = new PdfPCell(phrase);
                cell.setBorder(Rectangle.BOTTOM);
                cell.setBorderColorBottom(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPaddingBottom(10);
                tblHeader.addCell(cell);
                tblHeader.setSpacingAfter(10.0f);

                //----------------------------------Details
                PdfPTable tblDetails = new PdfPTable(1);
                tblDetails.setWidthPercentage(100);

                String paperNameText = "Paper Name : " + strpaperName + " \n";
                Font font1 = FontFactory.getFont("Arial", 20, Font.NORMAL, BaseColor.BLACK);
                Phrase phrase1 = new Phrase(paperNameText, font1);
                cell = new PdfPCell(phrase1);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                tblDetails.addCell(cell);
                tblDetails.setSpacingAfter(10.0f);

                //-------------------Main
                PdfPTable tblMain = new PdfPTable(4);
                tblMain.setWidthPercentage(100);
                // Relative widths sum to 400, so the columns take 12.5%, 25%, 50% and 12.5% of the
                // page width.
                float[] columnWidths1 = new float[]{50f, 100f, 200f, 50f};
                tblMain.setWidths(columnWidths1);

                Font font2 = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                Phrase phrase2 = new Phrase("No \n", font2);
                cell = new PdfPCell(phrase2);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                Font font3 = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                Phrase phrase3 = new Phrase("ID \n", font3);
                cell = new PdfPCell(phrase3);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                Font font4 = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                Phrase phrase4 = new Phrase("Name \n", font4);
                cell = new PdfPCell(phrase4);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                Font font5 = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                Phrase phrase5 = new Phrase("Score \n", font5);
                cell = new PdfPCell(phrase5);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);


                // Each result adds exactly four cells, filling one row of the four-column table.
                // The row number is i+1, so the first student shows 1.
                for(int i=0;i<arStudentID.size();i++)
                {
                    String numberText = (i+1) + " \n";
                    Font font6 = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    Phrase phrase6 = new Phrase(numberText, font6);
                    cell = new PdfPCell(phrase6);
                    // Row cells use chosen border sides (left/bottom, bottom, right/bottom,
                    // right/bottom) to draw the grid around each row.
                    cell.setBorder(Rectangle.LEFT | Rectangle.BOTTOM);
                    cell.setBorderColorLeft(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingLeft(10);
                    cell.setPaddingBottom(10);
                    tblMain.addCell(cell);

                    String idText = arStudentID.get(i) + " \n";
                    Font font7 = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    Phrase phrase7 = new Phrase(idText, font7);
                    cell = new PdfPCell(phrase7);
                    cell.setBorder(Rectangle.BOTTOM);
                    cell.setBorderColorBottom(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingBottom(10);
                    cell.setPaddingLeft(10);
                    tblMain.addCell(cell);

                    Font font8 = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    // The Name column gets only a blank phrase; no name is read for a row.
                    Phrase phrase8 = new Phrase(" \n", font8);
                    cell = new PdfPCell(phrase8);
                    cell.setBorder(Rectangle.RIGHT | Rectangle.BOTTOM);
                    cell.setBorderColorBottom(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingBottom(10);
                    tblMain.addCell(cell);

                    String scoreText = arScore.get(i) + " \n";
                    Font font9 = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    Phrase phrase9 = new Phrase(scoreText, font9);
                    cell = new PdfPCell(phrase9);
                    cell.setBorder(Rectangle.RIGHT | Rectangle.BOTTOM);
                    cell.setBorderColorBottom(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingBottom(10);
                    cell.setPaddingLeft(10);
                    tblMain.addCell(cell);
                }

                //--Add Tables to document
                doc.add(tblHeader);
                doc.add(tblDetails);
                doc.add(tblMain);

            }
            catch (DocumentException de) {
                Log.e("PDFCreator", "DocumentException:" + de);
            }
            finally {
                // Closing in finally flushes the file even after a DocumentException, so a partial
                // report can still be opened below.
                doc.close();
            }

            // The directory must match the folder dir was created from in onCreate, or the viewer
            // gets a path that does not exist.
            viewPdf(strFileName, "01Myyclass/MCQ");
        }
        catch (Exception e)
        {
            // A failure to create the file or writer lands here, and the viewer is not opened.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId())
        {
            // Opens the developer's store listing in whatever app handles the web link.
            case R.id.moreapps:
            {
                Uri marketUri = Uri.parse("https://play.google.com/store/apps/developer?id=Example%20Developer&hl=en");
                startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                break;
            }
            // Shares the app's store link as plain text through the system chooser.
            case R.id.Share:
            {
                String shareBody = "https://play.google.com/store/apps/details?id=rentavel.mcqcheck&hl=en";

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "APP NAME (Open it in Google Play Store to Download the Application)");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        // Only the two handled items reach this line; other ids were passed to the superclass
        // above.
        return true;
    }

    //--Add PDF List from external folder on ListView
    private void PDFListfromExternalFolder(File folder)
    {

        // Collects the names of files whose name contains ".pdf" anywhere and shows them in
        // lstvPDFList.
        lstvPDFList = findViewById(R.id.lstvPDFList);
        ArrayList<String> arrFileNameList= new ArrayList<>();

        // Each recursive call for a subfolder sets its own adapter first. The outer call sets its
        // adapter last, so only top-level file names stay visible.
        if (folder != null && folder.listFiles() != null)
        {
            for (File file : folder.listFiles())
            {
                if (file.isFile())
                {
                    // Matches ".pdf" anywhere in the name, not only as the extension.
                    if (file.getName().contains(".pdf"))
                    {
                        Log.v("ooo","path__="+file.getName());
                        arrFileNameList.add(file.getName());
                    }
                }
                else {
                    PDFListfromExternalFolder(file);
                }
            }
            arrayAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1, arrFileNameList);
            lstvPDFList.setAdapter(arrayAdapter);
        }

        // The listener is set even when the folder could not be listed, and every click opens the
        // name inside the fixed MCQ folder.
        lstvPDFList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String selectedItem = lstvPDFList.getItemAtPosition(position).toString();
                viewPdf(selectedItem, "01Myyclass/MCQ");
            }
        });

    }

    /**
     * iText page-event handler that counts pages and, at the end of each page, draws a footer
     * rule, left footer text, a right-aligned page number and a diagonal watermark.
     */
    class HeaderFooter extends PdfPageEventHelper {

        /**
         * Footer font: size 10 italic. The watermark font is 80pt bold italic in light gray.
         */
        Font ffont = new Font(Font.FontFamily.UNDEFINED, 10, Font.ITALIC);
        Font fontWaterMark = new Font(Font.FontFamily.HELVETICA, 80, Font.BOLDITALIC, BaseColor.LIGHT_GRAY);
        Phrase[] header = new Phrase[2];
        int pagenumber;

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
            // Incremented before the page's content, so the footer on the first page reads "page
            // 1".
            pagenumber++;
        }

        @Override
        public void onChapter(PdfWriter writer, Document document,
                              float paragraphPosition, Paragraph title) {
            // A chapter resets numbering to 1 and stores its title in header[1]; only header[0] is
            // drawn by onEndPage.
            header[1] = new Phrase(title.getContent());
            pagenumber = 1;
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // Sets the left footer text once per document, before any onEndPage reads header[0].
            header[0] = new Phrase("mcqapp.example Auto MCQ Answersheet.", ffont);
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {

            // The box registered in createResultPDF; the footer is drawn 21pt below its bottom, at
            // y = 33.
            Rectangle rect = writer.getBoxSize("art");

            PdfContentByte cb = writer.getDirectContent();

            String strWaterMarks = "mcqapp.example";

            // Horizontal rule at y = 45, from 35pt to page width minus 35, just above the footer
            // text.
            cb.moveTo(35, document.getPageSize().getBottom(45));
            cb.lineTo(document.getPageSize().getWidth() - 35, document.getPageSize().getBottom(45));

            cb.stroke();

            //add footer
            cb = writer.getDirectContent();
            // saveState pairs with restoreState at the end, so the 50% opacity set below does not
            // carry over to content drawn later on the page.
            cb.saveState();
            cb.fill();
            ColumnText.showTextAligned(cb,Element.ALIGN_LEFT, new Phrase(
                            header[0]),rect.getLeft(), rect.getBottom() - 21, 0);

            // Right-aligned at the art box's right edge, level with the left footer text.
            ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(String
                            .format("page %d", pagenumber)), rect.getRight(),
                    rect.getBottom() - 21, 0);

            //WaterMark
            PdfGState gs1 = new PdfGState();
            gs1.setFillOpacity(0.5f);
            cb.setGState(gs1);

            // Centered at x = 297.5, half the A4 width, rotated 45 degrees at half opacity.
            ColumnText.showTextAligned(cb,Element.ALIGN_CENTER, new Phrase(
                            strWaterMarks, fontWaterMark), 297.5f, 500f, 45);
            cb.fill();

            // Restores the graphics state saved before the footer, undoing the watermark's opacity
            // setting.
            cb.restoreState();

        }
    }
}
