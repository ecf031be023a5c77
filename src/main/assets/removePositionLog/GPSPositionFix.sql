delete from {prefix}GPSPositionFix
where posRecId in (select id from {prefix}PositionRecord where logId = {posLogId})
