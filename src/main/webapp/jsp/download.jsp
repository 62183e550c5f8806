<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>download</title></head>
<body>
<h1>download</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
