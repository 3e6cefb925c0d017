/*
 * Manual driver that POSTs form-encoded parameters to a local HTTP endpoint and prints the
 * response. Any failure, connection or I/O, is caught and its stack trace printed.
 */
package mivovan.ict.dx.adv.zhyy;

import java.io.DataInputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * 调用组件接口方法
 *
 */
public class test
{
    public static void main(String[] args)
    {
     	OutputStreamWriter out;
        try
        {
         	String inline="";
         	String  result="";
            URL url = new URL("http://localhost:8080/oa/YeWu");
            URLConnection con = url.openConnection();
            System.out.println("start---------");
            // Output must be enabled before getOutputStream is called; otherwise URLConnection
            // throws a ProtocolException.
            con.setDoOutput(true);
            out = new OutputStreamWriter(con.getOutputStream(), "utf-8");
            String param  ="content=1&sender=13900000002&receiver=1063000000001";
            out.write(param);
            out.flush();
            out.close();
            
                DataInputStream  in1 = new DataInputStream(con.getInputStream());
                // Each pass overwrites result, so only the last line of the response is printed. A
                // response with no lines prints the empty string.
                while ((inline = in1.readLine()) != null) { 
                	result = inline; 
                    } 
                in1.close();
                
                
                System.out.println(result);
              
          
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
      
    }

}
