select count(*) as n,
cast(total(duration) as integer) as totalSeconds,
count(case when timeRate > 0 then 1 end) as nChargeable,
count(case when timeRate > 0 then 1 end) as nChargeableTime,
cast(total(case when timeRate > 0 then duration end) as integer) as chargeableTime,
total(duration * timeRate) / 3600.0 as timeCharge
from (
 select cast(strftime('%s', e.dateTime) as integer) - cast(strftime('%s', s.dateTime) as integer) as duration,
 ifnull(cast(tr.sndValue as real), 0) as timeRate
 from {prefix}JourneyStop p
 join {prefix}PositionRecord s on s.id = p.startPosRecId
 join {prefix}PositionRecord e on e.id = p.endPosRecId
 left join {prefix}JourneyStopAttributePair tr on tr.journeyStopId = p.id and tr.name = 'timeRate'
 where date(s.dateTime, 'localtime') = '{date}'
)
