/*
 * Splits a markup file into fragments for FOTfilereader. Each nextString call returns either one
 * tag from '<' to '>' or the text up to the next '<'. Bytes are read one at a time, and each
 * becomes the char with the same code, 0 to 255. An empty string marks the end of the file.
 */
package com.galmelio.fot2pdf.xml;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a FO Flow Object Tree file, returns XML code fragments.
 * This class is used by FOTfilereader.
 *
 */


class MarkupFileReader
        {

        // Konstruktor

    private BufferedInputStream  basefile;
    /**
     * Counts calls to read, the final end-of-file read included, and serves as the progress figure
     * in bytes.
     */
    private int countread;

        public MarkupFileReader(String inFName) throws IOException
        {
          basefile=new BufferedInputStream(new FileInputStream(inFName));
      sbuff2=new char[1000];
          countread=0;
        }

    public int count() { return countread; }

    public void close()
    {
      try {basefile.close();} catch(IOException e) {};
    }

    private int read()
    {
      int ch=-1;
      try{
        countread++;
        ch=basefile.read();
      }
      catch(IOException e) {}
      return ch;
    }

    char sbuff2[];
    int sbuff2cnt;

    /**
     * Grows the buffer by 100 as soon as it is full, so there is always room for the next char.
     */
    private void addCharToBuff(char x)
    {
      sbuff2[sbuff2cnt++]=x;
      if (sbuff2cnt==sbuff2.length)
      {
        char newbuff[]=new char[sbuff2.length+100];
        for (int i=0;i<sbuff2cnt;i++) newbuff[i]=sbuff2[i];
        sbuff2=newbuff;
      }
    }

    private void resetBuff() { sbuff2cnt=0; }

    private String getBuffString() { return new String(sbuff2,0,sbuff2cnt); }

    /**
     * Set when a text chunk stopped at '<'. That character has already been read, so the next call
     * starts a tag with it.
     */
    private boolean nextismarkupflag=false;

        public String nextString()
        {
          resetBuff();
      char c;
      int ch;

      if (nextismarkupflag)
      {
        ch='<';                                   // Naechst XML
        nextismarkupflag=false;
      }
      else {
              // Line breaks between fragments are skipped, but leading spaces are kept.
              do {
                          ch=read();
                          c=(char)ch;
                }
              while (c=='\r' || c=='\n');
    }

      // Datenende

          if (ch==-1)
      {
                close();
      }

	  // XML-Tag

	  else
	  {
	     c=(char)ch;
	     addCharToBuff(c);

           if (c=='<')                               // Tag-Anfang
           {
                          do {
                            ch=read();
                            if (ch==-1) break;
                            c=(char)ch;
                            // Line breaks inside a tag become spaces. A tag cut off by the end of
                            // the file is returned as far as it was read.
                            if (c=='\r' || c=='\n') c=' ';
                            addCharToBuff(c);
                 } while (c!='>');
           }

           // Nur ein Daten-Chunk

           else
           {
                // Runs of spaces, CR and LF collapse to one space, and each dropped one is marked
                // 65535, a value no byte yields. For example, "a \n  b" gives "a b".
                boolean justkilledspace=false;
                while((ch=read())!=-1 && ((char)ch)!='<')
            {
                c=(char)ch;
                switch (c)
                {
                  case '\n':
                  case '\r':
                  case ' ':   if (!justkilledspace) c=' ';
                    else c=(char)65535;
                    justkilledspace=true;
                    break;
                  default:    justkilledspace=false;
                    break;
                }
                if (c!=(char)65535)
                {
                  addCharToBuff(c);
                }
            }
            if (ch!=-1) nextismarkupflag=true;
           }
	  }

      return getBuffString();
        }

        }
