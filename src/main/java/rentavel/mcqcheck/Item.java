/*
 * Holds one question's data as strings: a question number, an answer, a TF value and marks, all
 * set by the constructor, plus strYrAns, which only setYrAns fills, so getYrAns returns null until
 * then. Each field can be read and replaced through its getter and setter.
 */
package rentavel.mcqcheck;

public class Item {
    String strQNO,strAns,strYrAns,strTF,strMarks;

    public Item(String strQNO, String strAns,String strTF,String strMarks) {
        this.strQNO = strQNO;
        this.strAns = strAns;
        this.strTF= strTF;
        this.strMarks= strMarks;
    }

    public String getQNO() {
        return strQNO;
    }

    public void setQNO(String strQNO) {
        this.strQNO = strQNO;
    }

    public String getAns() {
        return strAns;
    }

    public void setAns(String strAns) {
        this.strAns = strAns;
    }

    public String getYrAns() {
        return strYrAns;
    }

    public void setYrAns(String strYrAns) {
        this.strYrAns = strYrAns;
    }

    public String getTF() {
        return strTF;
    }

    public void setTF(String strTF) {
        this.strTF = strTF;
    }

    public String getMarks() {
        return strMarks;
    }

    public void setMarks(String strMarks) {
        this.strMarks = strMarks;
    }
}
