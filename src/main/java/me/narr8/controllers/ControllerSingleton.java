/*
 * Base class giving subclasses static Number-to-Float and Number-to-Integer conversions, plus a
 * lazily built shared instance.
 */
package me.narr8.controllers;

public class ControllerSingleton {

    private static ControllerSingleton instance=null;

    public static synchronized ControllerSingleton getInstance()
    {
        if(instance==null)
            instance = new ControllerSingleton();
        return instance;
    }

    protected static Float numberToFloat(Number number)
    {
        return (number instanceof Double)?((Double)number).floatValue():((number instanceof Float)?((Float)number).floatValue():(float)number.intValue());
    }

    protected static Integer numberToInteger(Number number)
    {
        return numberToInteger(number,1);
    }

    protected static Integer numberToInteger(Number number,int factor)
    {
        // Double and Float are scaled before truncating, so 1.5 with factor 1000 gives 1500; other
        // types truncate first, so Integer 2 gives 2000.
        return (number instanceof Double)?(int)(factor*number.doubleValue()):((number instanceof Float)?(int)(factor*number.floatValue()):number.intValue()*factor);
    }
}
