<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>roletotech</title></head>
<body>
<h1>roletotech</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
