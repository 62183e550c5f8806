<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>showListviewws</title></head>
<body>
<h1>showListviewws</h1>
<%@ include file="/jsp/include/values.jspf" %>
</body></html>
