package com.h3c.iot.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.h3c.iot.exception.ErrorCode;
import com.h3c.iot.exception.GatewayException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckUtils {

    //通用返回错误码
    public final static Integer ERROR_CODE = -1;
    private static final String regexProtocal = "^TCP$";
    private static final String regexIp = "^((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))$";
    /**
     * Allows 1 to 32 characters from word characters, CJK ideographs and hyphen. It is used with
     * matches(), so the whole input must fit.
     */
    private static final String regexStr = "^[\\w\\u4e00-\\u9fa5\\-]{1,32}$";
    /**
     * Uses the same character set as regexStr but allows zero length, so an empty user name or
     * password passes.
     */
    private static final String regexStrnamepwd = "^[\\w\\u4e00-\\u9fa5\\-]{0,32}$";
    /**
     * Adds slash, colon and dot to the allowed set, for serial port addresses.
     */
    private static final String regexSerialportStr = "^[\\w\\u4e00-\\u9fa5/:\\-.]{1,32}$";
    private static final String regexUrlStr = "^[\\w\\u4e00-\\u9fa5/:\\-.]{1,1024}$";

    private static final Pattern protocalPattern = Pattern.compile(regexProtocal);
    private static final Pattern ipPattern = Pattern.compile(regexIp);
    private static final Pattern strPattern = Pattern.compile(regexStr);
    private static final Pattern strnamepwdPattern = Pattern.compile(regexStrnamepwd);
    private static final Pattern urlStrPattern = Pattern.compile(regexUrlStr);
    private static final Pattern serialportPattern = Pattern.compile(regexSerialportStr);

    /**
     * @Description:通道名称描述校验
     */
    public static void judgeServerNameCharacters(String serverName) {
        // Each ideograph becomes "aa" before matching. A name of 16 ideographs therefore has
        // length 32 and passes, while 17 ideographs become 34 characters and fail.
        String temp = serverName.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        boolean regex = CheckUtils.strPattern.matcher(temp).matches();
        if (!regex) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "通道名称不超过32位字符，支持中英文、数字、短连接符-和下划线_");
        }
    }

    /*
    关键字是否符合条件
     */
    public static boolean searchName(String serverName) {
        // Matches the raw string without the doubling step, so here each ideograph counts as one
        // of the 32 characters.
        return CheckUtils.strPattern.matcher(serverName).matches();
    }


    /**
     * @Description:通道参数描述校验
     */
    public static void judgeModbusTcpCharacters(String protocal, Integer port, String ip) {
        // protocal must be exactly "TCP"; the match is case-sensitive, so "tcp" fails.
        boolean regex = CheckUtils.protocalPattern.matcher(protocal).matches();
        if (!regex) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "选了TCP,protocal字段只能是TCP");
        }
        // Both bounds are inclusive, so 0 and 65535 pass while 65536 fails.
        if (port < 0 || port > 65535) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "port为大于0小于65535的整数");
        }

        boolean regexip = CheckUtils.ipPattern.matcher(ip).matches();
        if (!regexip) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "ip只支持十进制，由.分隔，范围0.0.0.0到255.255.255.255");
        }
    }

    /**
     * @Description:通道参数描述校验
     */
    public static void judgeModbusRtuCharacters(String baudRate, int byteSize, String stopBits, String parity, String serialPort) {
        String[] baudRates = {"300", "600", "1200", "1440", "2440", "4800", "9600", "19200", "38400", "43000", "56000", "57600", "115200", "230400"};
        // The baud rate is compared as a string against this list, so "9600" passes but "9600.0"
        // does not.
        boolean baudRateValid = Arrays.asList(baudRates).contains(baudRate);
        if (!baudRateValid) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "传入的波特率值不对");
        }
        if (byteSize < 5 || byteSize > 8) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "数据位只能为5、6、7或8");
        }

        // Stop bits are also exact string matches, so "1.0" is rejected.
        String[] stopBitsarr = {"1", "1.5", "2"};
        boolean stopBitsValid = Arrays.asList(stopBitsarr).contains(stopBits);
        if (!stopBitsValid) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "停止位只能是1,1.5,2");
        }

        String[] parities = {"无校验", "奇校验", "偶校验"};
        boolean parityValid = Arrays.asList(parities).contains(parity);
        if (!parityValid) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "校验位只能是奇校验、偶校验或无校验");

        }

        // Ideographs count double here too, against the 32-character serial port pattern.
        String serialPorttemp = serialPort.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        boolean regexSerialPort = CheckUtils.serialportPattern.matcher(serialPorttemp).matches();
        if (!regexSerialPort) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "串口地址不超过32位字符，支持中英文、数字和部分符号（包括./:_-）");
        }

    }

    /**
     * @Description: opc通道参数描述校验
     */
    public static void judgeOpcCharacters(String url, String timeout, String userName, String password) {
        // Only the URL's length is checked, after doubling ideographs; its characters are not
        // matched against a pattern. An empty URL fails, and so does one of 1025 characters.
        String urltemp = url.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        if (urltemp.length() < 1 || urltemp.length() > 1024) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "连接地址不超过1024位字符");
        }

        // new BigDecimal throws NumberFormatException on non-numeric text, and that exception
        // reaches the caller. Since only the range is tested, decimals such as "0.5" pass.
        BigDecimal timeoutValue = new BigDecimal(timeout);
        BigDecimal max = new BigDecimal(86400);
        int compareZero = timeoutValue.compareTo(BigDecimal.ZERO);
        // compareTo returns -1, 0 or 1, so this rejects zero and negative values; together with
        // the next check the accepted range is (0, 86400].
        if (compareZero == -1 || compareZero == 0) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "超时时间必须为大于0的整数");
        }
        int compareMax = timeoutValue.compareTo(max);
        if (compareMax == 1) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "超时时间不能大于86400");
        }

        // Uses the zero-length pattern, so an empty user name is accepted while ideographs still
        // count double.
        String userNametemp = userName.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        boolean regexUserName = CheckUtils.strnamepwdPattern.matcher(userNametemp).matches();
        if (!regexUserName) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "userName不超过32位字符，支持中英文、数字、短连接符-和下划线_");
        }
        String passwordtemp = password.replaceAll("[\\u4e00-\\u9fa5]", "aa");
        boolean regexPassword = CheckUtils.strnamepwdPattern.matcher(passwordtemp).matches();
        if (!regexPassword) {
            throw new GatewayException(ErrorCode.PARAM_ERROR, "password不超过32位字符，支持中英文、数字、短连接符-和下划线_");
        }
    }

    //json对象校验
    public static boolean isJsonObject(Object o) {
        try {
            // toJSON turns a map or bean into a JSONObject. Other values, such as a list or a
            // string, make this cast throw; the catch block then returns false.
            JSONObject jsonStr = (JSONObject) JSONObject.toJSON(o);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //json数组校验
    public static boolean isJsonArray(Object o) {
        try {
            // Serializes the value to JSON text and parses it back as an array. parseArray throws
            // when the text is not an array, which returns false.
            String s = JSON.toJSONString(o);
            log.info("[[[[[[[[[[[[[[sss" + s);
            JSONArray.parseArray(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
