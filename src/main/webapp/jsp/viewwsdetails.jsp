<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>viewwsdetails</title></head>
<body>
<h1>viewwsdetails</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
