<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>AuthError</title></head>
<body>
<h1>AuthError</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
