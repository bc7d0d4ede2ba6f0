/*
 * Builds a readable text trace of AMF request or response data in one StringBuffer that toString
 * returns. Callers pair start and end calls for headers, messages, arrays and objects; m_indent
 * sets how many two-space units prefix a line, and m_nested counts open arrays and objects. While
 * nested, a value is appended right after the label written by arrayElement or namedElement, so
 * its own indent is skipped. newLine skips the break when the buffer already ends with one.
 */
package bririria.util;

public class AMFTrace{

    /**
     * Starts with 4096 characters of capacity and grows as needed.
     */
    public StringBuffer buffer = new StringBuffer(4 * 1024);
    public int m_indent;
    public int m_nested;

    public String toString(){

        return buffer.toString();

    }

    public void startRequest(){

        buffer.append("Deserializing request");
        m_indent++;

    }


    public void startResponse(){

        buffer.append("Serializing response");
        m_indent++;

    }


    public void startHeader(String shortname, boolean mustUnderstand, int index){

        // Puts the header on its own line after earlier output, unless the buffer already ends
        // with a line break.
        newLine();
        buffer.append(indentString());
        buffer.append("(Header #").append(index).append(" name=").append(shortname);
        buffer.append(", mustUnderstand=").append(mustUnderstand).append(")");
        newLine();

        // Values written before endHeader sit one level deeper; unpaired calls leave every later
        // line with the extra indent.
        m_indent++;

    }


    public void endHeader(){

        m_indent--;

    }


    public void startMessage(String targetURI, String responseURI, int index){

        newLine();
        buffer.append(indentString());
        buffer.append("(Message #").append(index).append(" targetURI=").append(targetURI);
        buffer.append(", responseURI=").append(responseURI).append(")");
        newLine();

        m_indent++;

    }


    public void endMessage(){

        m_indent--;

    }


    public void write(Number obj){

        // At top level the value gets its own indent; when nested, the indented label is already
        // on the line.
        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(obj);
        newLine();

    }


    public void write(boolean bool){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(bool);
        newLine();

    }


    public void write(double dbl){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(dbl);
        newLine();

    }


    public void write(float flt){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(flt);
        newLine();

    }


    public void write(int i){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(i);
        newLine();

    }


    public void write(long lng){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(lng);
        newLine();

    }


    public void write(short shrt){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(shrt);
        newLine();

    }


    public void write(byte bt){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append(bt);
        newLine();

    }


    public void write(Object obj){

        if( m_nested <= 0 )
            buffer.append(indentString());

        // String.valueOf writes "null" for a null object rather than failing.
        buffer.append(String.valueOf(obj));
        newLine();

    }


    public void writeString(String string){

        if( m_nested <= 0 )
            buffer.append(indentString());

        // Quotes set strings apart from numbers and the null or undefined markers.
        buffer.append("\"").append(string).append("\"");
        newLine();

    }


    public void writeRef(int i){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append("(Ref #").append(i).append(")");
        newLine();

    }


    public void writeNull(){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append("null");
        newLine();

    }


    public void writeUndefined(){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append("undefined");
        newLine();

    }


    public void startArray(int index){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append("(Array #").append(index).append(")");
        // Appends the break directly rather than through newLine, so it is written even if the
        // buffer already ends with one.
        buffer.append(newLine);

        m_indent++;
        // Raising m_nested makes element values skip their own indent until endArray lowers it.
        m_nested++;

    }


    public void startECMAArray(int index){

        if( m_nested <= 0 )
            buffer.append(indentString());

        buffer.append("(ECMA Array #").append(index).append(")");
        buffer.append(newLine);

        m_indent++;
        m_nested++;

    }


    public void arrayElement(int index){

        // Writes the indented label with no line break; the following value write completes the
        // line.
        buffer.append(indentString()).append("[").append(index).append("] = ");

    }


    public void endArray(){

        m_indent--;
        m_nested--;

    }


    public void startObject(String className, int index){

        if( m_nested <= 0 )
            buffer.append(indentString());

        // A null or empty class name yields the untyped label.
        if( className != null && className.length() > 0 ){
            buffer.append("(Typed Object #").append(index).append(" '")
                  .append(className).append("')").append(newLine);
        }else{
            buffer.append("(Object #").append(index).append(")").append(newLine);
        }

        m_indent++;
        m_nested++;

    }


    public void namedElement(String name){

        buffer.append(indentString()).append(name).append(" = ");

    }


    public void endObject(){

        m_indent--;
        m_nested--;

    }


    public void newLine(){

        boolean alreadyPadded = false;

        // Only buffers longer than three characters are checked; for "ab\r\n" the tail matches and
        // no second break is added.
        int length = buffer.length();
        if( length > 3 ){
            String tail = buffer.substring(length - 2, length);
            alreadyPadded = tail.equals(newLine);
        }

        if( !alreadyPadded )
            buffer.append(newLine);
            
    }


    private String indentString(){

        StringBuffer sb = new StringBuffer();
        for( int i = 0; i < m_indent; ++i )
            sb.append("  ");

        // With m_indent 2 this yields four spaces; zero or a negative value yields an empty
        // string.
        return sb.toString();

    }


    /**
     * Public and not final, so reassigning it changes the break for every instance, while
     * newLine's tail check still compares two characters.
     */
    public static String newLine = "\r\n";

}//End of class
