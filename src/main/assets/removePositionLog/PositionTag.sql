delete from {prefix}PositionTag
where positionId in (select positionId from {prefix}PositionRecord where logId = {posLogId})
