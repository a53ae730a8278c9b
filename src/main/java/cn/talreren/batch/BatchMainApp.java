/*
 * Starts a Spring context from an XML file path relative to the working directory, prints the
 * "batchModule" bean and a bean looked up by a class loaded by name as JSON, then waits on
 * standard input.
 */
package cn.talreren.batch;

import com.alibaba.fastjson.JSON;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class BatchMainApp {


    /**
     * @param args
     * @throws ClassNotFoundException
     */
    public static void main(String[] args) throws IOException,
            BeansException, ClassNotFoundException {
            ApplicationContext ctx = new FileSystemXmlApplicationContext("src/main/resources/applicationContext.xml");
            System.out.println(JSON.toJSONString(ctx.getBean("batchModule")));
            Object o = ctx.getBean(Class.forName("cn.talreren.batch.schedule.module.CountRunBean"));
            System.out.println(JSON.toJSONString(o));
            // Blocks until a byte arrives on standard input, which keeps the process and its
            // context running until then.
            System.in.read();
    }
}
