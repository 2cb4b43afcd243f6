/*
 * Lists the exam results for one paper and exports them as a PDF report. onCreateView creates the
 * output folders and connects to the database through the shared clsCommon members. It then fills
 * the paper spinner and tries a first load for a paper name passed in the activity's intent.
 * Choosing a paper sets strpaperName and calls fillClassResultlistview, which stores
 * PaperIDSelected and fills the list. createResultPDF reads PaperIDSelected and strpaperName, so
 * the PDF shows whichever paper was loaded last. The PDF is written into the folder held in dir
 * and handed to a viewer, while HeaderFooter draws the footer and watermark on every page iText
 * ends.
 */
package rentavel.mcqcheck;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ClassResultFragment extends Fragment {
    /**
     * The connection, the prepared statement, the account id and the error text are all read and
     * written through this shared reference; each query below stores its statement in the same
     * pstmt slot and closes it before the next one is prepared.
     */
    clsCommon  objClsComm;
    ListView lstvClassResult;
    /**
     * arStudentID and arScore are parallel lists filled together by createResultPDF, so index i in
     * both refers to the same result row; arClassResult holds the list rows with a header line at
     * index 0.
     */
    ArrayList<String> arClassResult,arStudentID,arScore;
    Spinner spPaperName;
    String strpaperName;
    /**
     * PaperIDSelected stays 0 until a paper lookup finds a row, and the lookup's error path sets
     * it back to 0, so result queries then filter on PaperIDT4 = 0.
     */
    int PaperIDSelected,intTotalMarks;
    ArrayAdapter<String> arrayAdapter;
    /**
     * After onCreateView, dir points at the MCQ subfolder, and createResultPDF writes its file
     * there; file keeps the last PDF created.
     */
    private File dir,file;
    private String path;
    /**
     * Scratch cell reused for every PdfPCell built in createResultPDF; each one is added to a
     * table before it is replaced.
     */
    private PdfPCell cell;

    public ClassResultFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_class_result, container, false);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Create app folder
        path= Environment.getExternalStorageDirectory().getAbsolutePath() + "/01McqCheck";
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Create Folder MCQ
        path= Environment.getExternalStorageDirectory().getAbsolutePath() + "/01McqCheck/MCQ";
        // dir is reassigned here, so from now on it refers to the MCQ folder rather than the app
        // folder above.
        dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        spPaperName=view.findViewById(R.id.spPaperName);
        lstvClassResult=view.findViewById(R.id.lstvClassResult);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The report covers the paper loaded most recently, either from the intent or from
                // the spinner.
                createResultPDF(); }
        });


        //connect to db
        objClsComm.objCon=objClsComm.connectionclass();

        fillPaperName();

        //Get paper name
        try
        {
            // If the hosting activity's intent carries no extras, getExtras returns null and the
            // exception is caught below, leaving the list empty until a paper is picked in the
            // spinner.
            Intent in = getActivity().getIntent();
            strpaperName = in.getExtras().getString("PaperName");
            fillClassResultlistview();
        }
        catch(Exception ex)
        {
            ex.getMessage();
        }

        return view;
    }

    void fillClassResultlistview()
    {
        //Get paper ID and Total Marks for PaperName
        try
        {
            // "top 1" returns at most one row, so the loop assigns once; if no paper matches,
            // PaperIDSelected and intTotalMarks keep their earlier values. The paper name is bound
            // as parameter 1, while the account id is written into the text.
            String strQuery = "select top 1 PaperIDT2,TotalMarksT2 from tblMCQPaperDetails where PaperNameT2 = ? and ACIDT2 = '"+ objClsComm.intACIDT1 + "'";
            objClsComm.pstmt = objClsComm.objCon.prepareStatement(strQuery);
            objClsComm.pstmt.setString(1, strpaperName);
            ResultSet rs = objClsComm.pstmt.executeQuery();
            while (rs.next())
            {
                PaperIDSelected = rs.getInt("PaperIDT2");
                intTotalMarks = rs.getInt("TotalMarksT2");
            }
            objClsComm.pstmt.close();
        }
        catch(SQLException ex)
        {
            ex.getMessage();
            PaperIDSelected = 0;
            Toast.makeText(getActivity(), objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
        }

        //Fill ListView
        try
        {
            // The database builds each row's text, for example student 12 with score 7 out of 10
            // gives "12 - 7 / 10"; ordering by IndexT4 descending lists the most recent results
            // first.
            String strClassResult = "select CAST(StudentIDT4 as varchar(10)) + ' - '  + CAST(ScoreT4 as varchar(10))+ ' / ' + CAST(TotalMarksT4 as varchar(10))  as Details from tblMCQResult where PaperIDT4 =" + PaperIDSelected + " order by IndexT4 desc";
            objClsComm.pstmt=objClsComm.objCon.prepareStatement(strClassResult);
            ResultSet rs = objClsComm.pstmt.executeQuery();
            arClassResult = new ArrayList<String>();

            // The header is added before any data row, so on success the list always has at least
            // one line.
            String strHeader = "   ID    -     Score";
            arClassResult.add(strHeader);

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
            // On failure the list is reset to empty, without the header line, before the adapter
            // is built below.
            arClassResult = new ArrayList<String>();
            Toast.makeText(getActivity(), objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
        }
        // A new adapter is created on every call and replaces the previous one on the ListView.
        arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, arClassResult);
        lstvClassResult.setAdapter(arrayAdapter);
    } // End of void fillClassResultlistview

    void fillPaperName()
    {
        // Paper names for the current account, newest first; "Select Paper" is put at index 0 as a
        // placeholder entry.
        String strQuery = "select PaperNameT2 from tblMCQPaperDetails where ACIDT2 =" + objClsComm.intACIDT1 + " order by indext2 desc";
        try {
            objClsComm.pstmt = objClsComm.objCon.prepareStatement(strQuery);
            ResultSet rs = objClsComm.pstmt.executeQuery();
            ArrayList<String> data = new ArrayList<String>();
            data.add("Select Paper");
            while (rs.next()) {

                String strPaperName = rs.getString("PaperNameT2");
                data.add(strPaperName);
            }
            objClsComm.pstmt.close();
            ArrayAdapter<String> paperNameAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, data);
            {
                spPaperName.setAdapter(paperNameAdapter);}

            spPaperName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The placeholder is recognised by its text, so position 0 (including the
                    // selection that happens once the adapter is set) never triggers a load.
                    if (!parent.getItemAtPosition(position).toString().equals("Select Paper")) {
                        //Display class result
                        strpaperName = spPaperName.getSelectedItem().toString();
                        fillClassResultlistview();

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        catch(Exception ex)
        {
            ex.getMessage();
            Toast.makeText(getActivity(), objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
        }
    } //End of void fillPaperName


    // Open PDF File
    private void viewPdf(String file, String directory) {

        // The path is the external storage root plus directory plus file name; createResultPDF
        // passes "01McqCheck/MCQ", the folder that dir points to.
        File pdfFile = new File(Environment.getExternalStorageDirectory() + "/" + directory + "/" + file);
        pdfFile.setReadable(true);
        Uri path = Uri.fromFile(pdfFile);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setDataAndType(path, "application/pdf");
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            startActivity(pdfIntent);
        }
        catch(ActivityNotFoundException e)
        {
            // Reached when no installed app handles the application/pdf type.
            Toast.makeText(getActivity(), "Can't read pdf file", Toast.LENGTH_SHORT).show();
        }
    }


    public void createResultPDF()
    {
        //Create PDF for the exam Result
        try
        {
            // Same rows and order as the list view, but with the student id and the "score /
            // total" text as separate columns.
            String strClassResult = "select  StudentIDT4 ,CAST(ScoreT4 as varchar(10))+ ' / ' + CAST(TotalMarksT4 as varchar(10))  as Score from tblMCQResult where PaperIDT4 =" + PaperIDSelected + " order by IndexT4 desc";
            objClsComm.pstmt=objClsComm.objCon.prepareStatement(strClassResult);
            ResultSet rs = objClsComm.pstmt.executeQuery();

            arStudentID=new ArrayList<>();
            arScore=new ArrayList<>();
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
            Toast.makeText(getActivity(), objClsComm.strErrorMessage, Toast.LENGTH_LONG).show();
            // Returning here means no document or file is created when the query fails.
            return;
        }



        Document doc = new Document();

        try
        {
            //Generating filename
            SimpleDateFormat sdf=new SimpleDateFormat("ddMMyyyy_HHmms");
            String strCurrDate=sdf.format(new Date());
            String strFileName =strpaperName + " - " +strCurrDate+".pdf";
            file = new File(dir, strFileName);

            FileOutputStream fOut = new FileOutputStream(file);
            PdfWriter writer = PdfWriter.getInstance(doc, fOut);
            HeaderFooter eventpage=new HeaderFooter();
            // The "art" box (36,54)-(559,788) is read back in HeaderFooter.onEndPage to place the
            // footer; the box and the page event are set before doc.open so onOpenDocument fills
            // header[0] before the first page ends.
            writer.setBoxSize("art", new Rectangle(36, 54, 559, 788));
            writer.setPageEvent(eventpage);
            doc.open();



            try
            {
                // Three tables are built here and added to the document only at the end, in the
                // order header, details, main.
                PdfPTable tblHeader = new PdfPTable(1);
                tblHeader.setWidthPercentage(100);

                String s=objClsComm.strInstituteName+ " \n";
                Font font = FontFactory.getFont("Arial", 25, Font.NORMAL, BaseColor.BLUE);
                Phrase phrase=new Phrase(s,font);
                cell = new PdfPCell(phrase);
                cell.setBorder( Rectangle.BOTTOM);
                cell.setBorderColorBottom(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setPaddingBottom(10);
                tblHeader.addCell(cell);
                tblHeader.setSpacingAfter(10);

                PdfPTable tblDetails = new PdfPTable(1);
                tblDetails.setWidthPercentage(100);

                s="Paper Name : " +strpaperName  + " \n";
                font = FontFactory.getFont("Arial", 20, Font.NORMAL, BaseColor.BLACK);
                phrase=new Phrase(s,font);
                cell = new PdfPCell(phrase);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                tblDetails.addCell(cell);
                tblDetails.setSpacingAfter(10);


                PdfPTable tblMain = new PdfPTable(4);
                tblMain.setWidthPercentage(100);
                // Relative widths 50:100:200:50 sum to 400, so the columns take 12.5%, 25%, 50%
                // and 12.5% of the table width.
                tblMain.setWidths(new float[]{50, 100,200,50});


                // Heading cells keep iText's default full border, drawn in black, unlike the data
                // cells below.
                s="No \n";
                font = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                phrase=new Phrase(s,font);
                cell = new PdfPCell(phrase);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                s="ID \n";
                font = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                phrase=new Phrase(s,font);
                cell = new PdfPCell(phrase);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                s="Name \n";
                font = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                phrase=new Phrase(s,font);
                cell = new PdfPCell(phrase);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                s="Score \n";
                font = FontFactory.getFont("Arial", 17, Font.NORMAL, BaseColor.BLACK);
                phrase=new Phrase(s,font);
                cell = new PdfPCell(phrase);
                cell.setBorderColor(BaseColor.BLACK);
                cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                cell.setPaddingBottom(10);
                tblMain.addCell(cell);

                // Border Left 4
                // Border Bottom 2
                // Border Right 8


                int i;
                // Each pass adds exactly four cells, one per column, so every row is complete; the
                // "No" column shows i+1, starting at 1.
                for(i=0;i<arStudentID.size();i++)
                {

                    s=(i+1) + " \n";
                    font = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    phrase=new Phrase(s,font);
                    cell = new PdfPCell(phrase);

                    // The Rectangle border constants are separate bit flags, so adding two
                    // distinct ones combines them: LEFT + BOTTOM gives 4 + 2 = 6.
                    cell.setBorder(Rectangle.LEFT + Rectangle.BOTTOM);
                    cell.setBorderColorLeft(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingLeft(10);
                    cell.setPaddingBottom(10);

                    tblMain.addCell(cell);


                    s=arStudentID.get(i) + " \n";
                    font = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    phrase=new Phrase(s,font);
                    cell = new PdfPCell(phrase);

                    cell.setBorder(Rectangle.BOTTOM);
                    cell.setBorderColorBottom(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingBottom(10);
                    cell.setPaddingLeft(10);

                    tblMain.addCell(cell);

                    // The Name column gets a blank cell because the result query returns no name.
                    s=" \n";
                    font = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    phrase=new Phrase(s,font);
                    cell = new PdfPCell(phrase);

                    cell.setBorder(Rectangle.RIGHT + Rectangle.BOTTOM);
                    cell.setBorderColorBottom(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingBottom(10);

                    tblMain.addCell(cell);


                    s=  arScore.get(i) + " \n";
                    font = FontFactory.getFont("Arial", 15, Font.NORMAL, BaseColor.BLACK);
                    phrase=new Phrase(s,font);
                    cell = new PdfPCell(phrase);

                    cell.setBorder(Rectangle.RIGHT + Rectangle.BOTTOM);
                    cell.setBorderColorBottom(BaseColor.BLACK);
                    cell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    cell.setPaddingBottom(10);
                    cell.setPaddingLeft(10);


                    tblMain.addCell(cell);
                }

                // Add Table to Document
                doc.add(tblHeader);
                doc.add(tblDetails);
                doc.add(tblMain);

            }

            catch (DocumentException de) {Log.e("PDFCreator", "DocumentException:" + de);} finally {doc.close();}
            // Errors thrown before this point, such as failing to open the output stream, jump to
            // the outer catch, so no viewer is started.
            viewPdf(strFileName, "01McqCheck/MCQ");
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    } // END of void createResultPDF





    /**
     * Page-event handler registered by createResultPDF: onOpenDocument sets the left footer text,
     * onStartPage advances pagenumber, and onEndPage draws the footer and watermark.
     */
    class HeaderFooter extends PdfPageEventHelper {

        /**
         * Starts at 0 and onStartPage adds 1 before each page, so the first page is numbered 1.
         */
        int pagenumber;
        Font ffont = new Font(Font.FontFamily.UNDEFINED, 10, Font.ITALIC);
        /**
         * Light gray, large bold italic font used only for the diagonal watermark.
         */
        Font fontWaterMark = new Font(Font.FontFamily.HELVETICA, 80, Font.ITALIC | Font.BOLD, BaseColor.LIGHT_GRAY);

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // header[0] is the text drawn at the left of every footer.
            header[0] = new Phrase("mcqcheck.example Auto MCQ Answersheet.", ffont);
        }

        @Override
        public void onChapter(PdfWriter writer, Document document,
                              float paragraphPosition, Paragraph title) {
            header[1] = new Phrase(title.getContent());
            pagenumber = 1;
        }

        @Override
        public void onStartPage(PdfWriter writer, Document document) {
            pagenumber++;
        }

        Phrase[] header = new Phrase[2];

        @Override
        public void onEndPage(PdfWriter writer, Document document) {

            Rectangle rect = writer.getBoxSize("art");

            // set line above the footer
            {
                PdfContentByte cb = writer.getDirectContent();
                String strWaterMarks="mcqcheck.example";

                cb = writer.getDirectContent();
                // iText's Document defaults to A4 (595 x 842 points), so this line runs from x=35
                // to x=560 at 45 points above the page bottom.
                cb.moveTo(35, document.getPageSize().getBottom(45));
                cb.lineTo(document.getPageSize().getWidth() -35, document.getPageSize().getBottom(45));
                cb.stroke();

                //Footer text and watermark
                cb = writer.getDirectContent();
                cb.saveState();
                cb.fill();

                // With the art box's bottom at 54, both footer texts sit at y = 54 - 21 = 33,
                // left-aligned at x=36 and right-aligned at x=559.
                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, new Phrase(header[0]), rect.getLeft(), rect.getBottom() - 21, 0);
                ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, new Phrase(String.format("page %d", pagenumber)), rect.getRight(), rect.getBottom() -21, 0);
                PdfGState gs1 = new PdfGState();
                gs1.setFillOpacity(0.5f);
                // The half opacity is set after the footer texts, inside saveState, so only the
                // watermark is translucent and restoreState brings full opacity back.
                cb.setGState(gs1);

                // 297.5 is half the A4 width, so the watermark is centred horizontally at y=500
                // and turned 45 degrees.
                ColumnText.showTextAligned(cb, Element.ALIGN_CENTER, new Phrase(strWaterMarks,fontWaterMark ), 297.5f, 500, 45);

                cb.fill();
                cb.restoreState();
            }
        }
    } //Footer
}
